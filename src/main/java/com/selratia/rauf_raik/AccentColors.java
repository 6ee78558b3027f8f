package com.selratia.rauf_raik;

import android.content.Context;

/**
 * The accent colour the screens draw their icons in, and the name a share text uses for it.
 */
final class AccentColors {

    private AccentColors() {
    }

    static int getDefault(Context context) {
        return ThemeAttrs.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's name: the screens share "listening to" that name when a track has no text. */
    static String getName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
