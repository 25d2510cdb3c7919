/*
 * Hides a FloatingActionButton while nested content scrolls down and shows it again when the
 * content scrolls back up.
 */
package com.jalrator.barolo.util.helper;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class ScrollingFABBehavior
        extends FloatingActionButton.Behavior {

    /**
     * CoordinatorLayout calls this (Context, AttributeSet) signature when the behavior is named in
     * a layout attribute.
     */
    public ScrollingFABBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public final boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Returning false opts out of the gesture, so onNestedScroll runs only for scrolls whose
        // axes are exactly vertical.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public final void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // A positive dyConsumed means the content moved down. The visibility checks skip buttons
        // that are already hidden or already shown.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide();
        }
        else if (dyConsumed < 0 && child.getVisibility() == View.GONE) {
            child.show();
        }
    }

}
