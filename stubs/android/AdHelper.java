/*
 * STAND-IN, not an ad service: ads are not rebuilt here. The screens ask for a content ad in
 * their ad container and refresh ads on their return; this stand-in shows none and does nothing.
 */
package com.mivorio.dev452380.app468728;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
