package com.selratia.rauf_raik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes for the player controls.
 */
final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The resource an attribute of the context's theme points at, or 0. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of a theme (such as the toolbar's theme overlay). */
    static int resolveTheme(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** The colour of an active control on that theme: its text colour, fully opaque. */
    static int getAccentColor(int themeColor) {
        return themeColor | 0xFF000000;
    }

    /** The colour of an inactive control: the active colour at half the theme colour's opacity. */
    static int getTintedColor(int themeColor, int activeColor) {
        return (activeColor & 0x00FFFFFF) | (Color.alpha(themeColor) / 2) << 24;
    }

    /** The colour an attribute of the context's theme holds. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }
}
