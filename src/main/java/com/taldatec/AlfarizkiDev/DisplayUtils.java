package com.taldatec.AlfarizkiDev;

import android.content.Context;

final class DisplayUtils {
    private DisplayUtils() {
    }

    /** A smallest screen width of 600dp or more. */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen's width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
