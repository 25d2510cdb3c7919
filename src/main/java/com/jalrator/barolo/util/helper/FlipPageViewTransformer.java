/*
 * Flips pages in place: each page cancels its scroll offset to stay over the pager's visible area,
 * only the page within half a position of center is shown, and pages shrink and turn about Y.
 */
package com.jalrator.barolo.util.helper;

import android.support.v4.view.ViewPager;
import android.view.View;

public class FlipPageViewTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {

        final float normalizedposition = 1 - Math.abs(position);

        view.setCameraDistance(12000);

        if (position < .5 && position > -.5)

            view.setVisibility(View.VISIBLE);

        else
            view.setVisibility(View.INVISIBLE);


        view.setTranslationX(((ViewPager) view.getParent()).getScrollX() - view.getLeft());
        view.setScaleX(position == 0 || position == 1 ? 1f : normalizedposition);
        view.setScaleY(position == 0 || position == 1 ? 1f : normalizedposition);

        if (position > 0) {
            // At position 0.25, the scale is 0.75 and the rotation is -315 degrees.
            view.setRotationY(-180 * (normalizedposition + 1));

        } else {
            view.setRotationY(180 * (normalizedposition + 1));
        }

    }
}
