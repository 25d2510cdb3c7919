/*
 * Scroller whose scroll animations always run for a fixed 700 ms, whatever duration a caller asks
 * for, so every scroll started through startScroll takes the same time regardless of distance.
 */
package com.jalrator.barolo.browser.component;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedSpeedScroller extends Scroller {

    /**
     * Duration in milliseconds passed by both startScroll overloads; without the four-argument
     * override that overload would use the Scroller default.
     */
    private int scrollDuration = 700;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // the requested duration is ignored in favour of the fixed one
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }
}
