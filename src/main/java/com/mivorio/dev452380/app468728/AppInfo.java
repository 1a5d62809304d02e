/*
 * Looks up the app's label resource id from its ApplicationInfo and turns that id into text, so
 * getId followed by getName gives the app's name.
 */
package com.mivorio.dev452380.app468728;

import android.content.Context;

/** The app's name, as the share texts name the player. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The id of the app's label, to hand back to getName. */
    public static int getId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
