/*
 * Shrinks a getbase FloatingActionButton as a Snackbar slides over it inside a CoordinatorLayout.
 */
package com.jalrator.barolo.util.helper;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class ShrinkBehavior
        extends CoordinatorLayout.Behavior {

    public ShrinkBehavior() {
    }

    public ShrinkBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Declaring Snackbar layouts as dependencies makes CoordinatorLayout call
        // onDependentViewChanged whenever one moves or resizes.
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The cast throws ClassCastException if this behavior is attached to any other view type.
        FloatingActionButton fab = (FloatingActionButton) child;
        List<View> dependencies = parent.getDependencies(fab);
        final int childCount = dependencies.size();
        float dodgeTranslationY = 0;
        for (int i = 0; i < childCount; i++) {
            final View view = dependencies.get(i);
            if (view instanceof Snackbar.SnackbarLayout && parent.doViewsOverlap(fab, view)) {
                // For each overlapping Snackbar this is the negative of how far it has risen. The
                // most negative value wins, and with no overlap the value stays 0.
                final float dodgeTranslateY = ViewCompat.getTranslationY(view) - view.getHeight();
                dodgeTranslationY = Math.min(dodgeTranslationY, dodgeTranslateY);
            }
        }
        // Example: with a 100 px Snackbar fully in (translation 0) the offset is -100 and the
        // scale 0. Halfway in (translation 50) the offset is -50 and the scale 0.5. With no
        // overlap the scale stays 1.
        float scale = 1 - (-dodgeTranslationY / dependency.getHeight());
        fab.setScaleX(scale);
        fab.setScaleY(scale);
        // False reports that the child's layout position and size were not changed; only its scale
        // was set.
        return false;
    }

}
