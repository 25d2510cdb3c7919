/*
 * Passes the RecyclerView's item-touch events to the decoration's handleTouchEvent. The intercept
 * result lets a press on the thumb claim the gesture; later events arrive through onTouchEvent,
 * where the result is not used.
 */
package com.jalrator.barolo.util.helper.widget.fastscroller;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

public final class FastScrollerTouchListener extends RecyclerView.SimpleOnItemTouchListener {
    private FastScrollerDecoration decoration;

    public FastScrollerTouchListener(final FastScrollerDecoration decoration) {
        this.decoration = decoration;
    }

    public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        return this.decoration.handleTouchEvent(rv, event);
    }

    public final void onTouchEvent(RecyclerView rv, MotionEvent event) {
        this.decoration.handleTouchEvent(rv, event);
    }
}
