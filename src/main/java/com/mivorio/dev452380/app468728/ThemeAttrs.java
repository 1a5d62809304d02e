/*
 * resolveColor and getResourceAttr each resolve a single attribute against the context's theme.
 * getStyledAttributes reads a style's two text colours into a TypedArray, which getPrimaryColor or
 * getSecondaryColor then reads and recycles. Because whichever getter reads the array also
 * recycles it, only one getter may be called per array.
 */
package com.mivorio.dev452380.app468728;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.util.TypedValue;

/** Reads colours and styles from the screen's theme. */
public final class ThemeAttrs {
    /**
     * The index order matters: getPrimaryColor reads index 0 and getSecondaryColor reads index 1.
     */
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeAttrs() {
    }

    public static int resolveColor(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource the theme attribute names, or 0 when the theme has none. */
    public static int getResourceAttr(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The style's primary and secondary text colours, for getPrimaryColor / getSecondaryColor. */
    public static TypedArray getStyledAttributes(Context context, @StyleRes int style) {
        return context.obtainStyledAttributes(style, TEXT_COLORS);
    }

    public static int getPrimaryColor(TypedArray attributes) {
        // When the style has no primary colour this returns -1, which is the same int as opaque
        // white, 0xFFFFFFFF.
        int color = attributes.getColor(0, -1);
        attributes.recycle();
        return color;
    }

    public static int getSecondaryColor(TypedArray attributes, int fallback) {
        int color = attributes.getColor(1, fallback);
        attributes.recycle();
        return color;
    }
}
