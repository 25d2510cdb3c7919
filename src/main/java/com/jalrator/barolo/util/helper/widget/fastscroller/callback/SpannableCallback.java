package com.jalrator.barolo.util.helper.widget.fastscroller.callback;

import com.jalrator.barolo.util.helper.widget.fastscroller.FastScroller;

/**
 * Fast-scroller callback over rows of different heights (set with setScrollCalculator), whose
 * bubble shows the section of the row beside the thumb.
 */
public abstract class SpannableCallback implements FastScroller.Callback {

    private LinearScrollCalculator scrollCalculator;

    public abstract boolean hasSections();

    public abstract String getSectionText(int position);

    public void setScrollCalculator(LinearScrollCalculator scrollCalculator) {
        this.scrollCalculator = scrollCalculator;
    }

    /**
     * A list that fits on screen has nothing to fast-scroll.
     */
    @Override
    public boolean isFastScrollEnabled() {
        return getScrollRange() > 0;
    }

    /**
     * Offsets are measured from the top, as in a list laid out top-down.
     */
    @Override
    public boolean isReversed() {
        return false;
    }

    @Override
    public int getScrollRange() {
        return scrollCalculator.getScrollRange();
    }

    @Override
    public int getScrollOffset() {
        return scrollCalculator.getScrollOffset();
    }

    @Override
    public CharSequence getBubbleText(float fraction) {
        return getSectionText(scrollCalculator.getPositionAt((int) (fraction * getScrollRange())));
    }

    @Override
    public boolean isBubbleEnabled() {
        return hasSections();
    }

    @Override
    public void scrollToFraction(float fraction) {
        scrollCalculator.scrollTo((int) (fraction * getScrollRange()));
    }
}
