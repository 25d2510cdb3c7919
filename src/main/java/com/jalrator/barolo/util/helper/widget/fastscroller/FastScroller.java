package com.jalrator.barolo.util.helper.widget.fastscroller;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fast-scroll thumb and section bubble for a RecyclerView. The callback describes the list; the
 * decoration draws and handles touches, fed by the scroll and touch listeners.
 */
public class FastScroller {

    /**
     * What the scroller needs to know of the list. Fractions run from 0 (top) to 1 (end).
     */
    public interface Callback {
        boolean isFastScrollEnabled();

        boolean isReversed();

        int getScrollRange();

        int getScrollOffset();

        CharSequence getBubbleText(float fraction);

        boolean isBubbleEnabled();

        void scrollToFraction(float fraction);
    }

    /**
     * Told of thumb state changes (0 hidden, 1 visible, 2 hiding, 3 dragging) and of the scroll
     * position as a fraction.
     */
    public static class FastScrollerListener {
        public void onScrollStateChanged(int state) {
        }

        public void onScrollProgress(float fraction) {
        }
    }

    Callback callback;
    RecyclerView recyclerView;
    List<FastScrollerListener> listeners = new ArrayList<>();

    public FastScroller(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        // The decoration reads recyclerView from here when it is built.
        this.recyclerView = recyclerView;
        FastScrollerDecoration decoration = new FastScrollerDecoration(this);
        recyclerView.addItemDecoration(decoration);
        recyclerView.addOnScrollListener(new FastScrollerOnScrollListener(decoration));
        recyclerView.addOnItemTouchListener(new FastScrollerTouchListener(decoration));
    }

    public void addFastScrollerListener(FastScrollerListener listener) {
        listeners.add(listener);
    }
}
