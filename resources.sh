#!/usr/bin/env bash
# Android build step for Maven: puts the support-library AARs' classes on the class path,
# compiles the resources with Debian's aapt (R classes and the resource apk) and tells
# Robolectric where the app is (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar) d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/classes
  [[ $name == *.monitor-* ]] && out=$t/test-classes
  [[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d "$out"
  if [[ -d $d/res ]]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -0 wav -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.mivorio.dev452380.app468728
PROPS
