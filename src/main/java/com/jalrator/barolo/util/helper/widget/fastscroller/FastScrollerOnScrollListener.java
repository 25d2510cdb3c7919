/*
 * Keeps the thumb in step with ordinary vertical scrolling when no drag is in progress and fast
 * scroll is enabled. It moves the thumb without animation, reveals it, fades any bubble and
 * restarts the 2.5s hide timer.
 */
package com.jalrator.barolo.util.helper.widget.fastscroller;

import android.support.v7.widget.RecyclerView;

public final class FastScrollerOnScrollListener extends RecyclerView.OnScrollListener {
    private FastScrollerDecoration decoration;

    public FastScrollerOnScrollListener(final FastScrollerDecoration decoration) {
        this.decoration = decoration;
    }

    @Override
    public final void onScrolled(RecyclerView rv, int dx, int dy) {
        if (dy != 0 && decoration.state != 3 && decoration.callback.isFastScrollEnabled()) {
            decoration.updatePosition(false);
            decoration.showThumb();
            decoration.fadeOutBubble();
            decoration.scheduleHide(2500);
        }
    }
}
