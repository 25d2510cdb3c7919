package com.jalrator.barolo.util.helper.widget.fastscroller.callback;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Maps between adapter positions and pixel offsets in a vertical list whose rows may differ in
 * height. Offsets count from the top of the first row.
 */
public abstract class LinearScrollCalculator {

    private final RecyclerView recyclerView;

    public LinearScrollCalculator(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public abstract int getItemHeight(int position);

    /**
     * Top of the row at position: the heights of the rows above it.
     */
    int getOffsetOf(int position) {
        int offset = 0;
        for (int i = 0; i < position; i++) {
            offset += getItemHeight(i);
        }
        return offset;
    }

    /**
     * Row that covers offset y; past the end, the last row.
     */
    int getPositionAt(int y) {
        int count = recyclerView.getAdapter().getItemCount();
        int top = 0;
        for (int i = 0; i < count; i++) {
            top += getItemHeight(i);
            if (y < top) {
                return i;
            }
        }
        return count - 1;
    }

    /**
     * How far the list can scroll: all rows plus padding, less the visible height.
     */
    int getScrollRange() {
        return getOffsetOf(recyclerView.getAdapter().getItemCount()) + recyclerView.getPaddingTop()
                + recyclerView.getPaddingBottom() - recyclerView.getHeight();
    }

    /**
     * How far the list is scrolled, from the first visible row's place.
     */
    int getScrollOffset() {
        View first = recyclerView.getChildAt(0);
        if (first == null) {
            return 0;
        }
        int position = recyclerView.getChildAdapterPosition(first);
        int top = recyclerView.getLayoutManager().getDecoratedTop(first);
        return getOffsetOf(position) + recyclerView.getPaddingTop() - top;
    }

    /**
     * Scrolls so that offset y is at the top of the list.
     */
    void scrollTo(int y) {
        int position = getPositionAt(y);
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, getOffsetOf(position) - y);
    }
}
