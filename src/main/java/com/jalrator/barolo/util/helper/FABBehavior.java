package com.jalrator.barolo.util.helper;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;

public class FABBehavior extends CoordinatorLayout.Behavior {

    public FABBehavior(Context context, AttributeSet attrs) { }

    @Override
    public final boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Define the view that our FAB should depend on.
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    /**
     * Math.min keeps the translation at or below zero. A 48-px Snackbar at translation 0 raises
     * the button 48 px, and fully slid out it raises none. The child must be a
     * FloatingActionButton.
     */
    @Override
    public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // As we are changing the Y coordinate of the FAB according to
        // changes in Y coordinate of the dependency (the Snackbar)
        // by returning true we indicate that the Y coordinate of FAB has changed.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        ((FloatingActionButton) child).setTranslationY(translationY);
        return true;
    }
}
