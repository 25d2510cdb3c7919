/*
 * Animates a view's layout height from its height at construction to a target height, writing the
 * layout parameter and requesting a layout on every frame.
 */
package com.jalrator.barolo.util.helper;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation
{
    final int startHeight;
    final int targetHeight;
    View targetView;

    public ResizeAnimation(View view, int targetHeight) {
        this.targetView = view;
        this.targetHeight = targetHeight;
        startHeight = view.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation: going from 100 to 300 px, an interpolatedTime of 0.25 gives 150. A
        // view not yet laid out when constructed starts from 0.
        int newHeight =
                (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);

        targetView.getLayoutParams().height = newHeight;
        targetView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
