/*
 * Starts every activity that answers this package's MAIN/LAUNCHER intent, with that intent. For
 * each, it pumps the host until the list has rows, lays out the window at a fixed size, prints the
 * title, the two texts of each visible row and the player's title and times, then saves a drawing
 * of the window as a PNG.
 */
package com.mivorio.dev452380.app468728;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Starts the app the way a phone's launcher does: each launcher entry of the manifest in turn.
 * Prints what each screen shows and writes a picture of it to target/launcher/. Run it with
 * mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    @Test
    @SuppressWarnings("unchecked")
    public void startEachLauncherEntry() throws Exception {
        // Built first, so statics are cleared and the audio services are bound before any activity
        // starts.
        Host host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.context.getPackageName());
        List<ResolveInfo> entries = host.context.getPackageManager().queryIntentActivities(launch, 0);
        for (ResolveInfo entry : entries) {
            String name = entry.activityInfo.name;
            // Copies launch, so setClassName does not change the shared intent used by the query
            // and later entries.
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name),
                    new Intent(launch).setClassName(host.context, name)).setup().get();
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // A screen whose list stays empty fails here after the host's 15 s limit.
            host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            View window = screen.getWindow().getDecorView();
            // 720×1280 px is the configured 360×640 dp at xhdpi's factor of 2, so the manual
            // measure and layout match the configured screen.
            window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 720, 1280);
            System.out.println("== " + screen.getTitle() + " (" + name.substring(name.lastIndexOf('.') + 1) + ")");
            // Only child views that are currently attached are printed, that is, rows that fit in
            // the 1280 px height.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("   " + text(row, android.R.id.text1) + " | " + text(row, android.R.id.text2));
            }
            System.out.println("   controls: " + text(window, R.id.track_title) + " " + text(window, R.id.time_current) + " / " + text(window, R.id.time_total));
            System.out.println("   picture: " + draw(window, name.substring(name.lastIndexOf('.') + 1)));
        }
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // Yields an empty string when the view lacks that id, so the printout still lines up.
        return view != null ? view.getText().toString() : "";
    }

    private static String draw(View window, String name) throws IOException {
        // Depends on the layout above: a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/launcher/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
