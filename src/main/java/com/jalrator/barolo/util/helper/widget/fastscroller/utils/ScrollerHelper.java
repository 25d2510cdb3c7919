package com.jalrator.barolo.util.helper.widget.fastscroller.utils;

import android.util.DisplayMetrics;

public final class ScrollerHelper {

    /**
     * Scroll speed of the thumb animation: 25 ms per inch of screen.
     */
    private static final float MILLIS_PER_INCH = 25f;

    private ScrollerHelper() {
    }

    public static float getMillisPerPixel(DisplayMetrics displayMetrics) {
        return MILLIS_PER_INCH / displayMetrics.densityDpi;
    }
}
