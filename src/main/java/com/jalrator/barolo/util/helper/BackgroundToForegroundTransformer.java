/*
 * On the left of center, a page keeps full size and moves an extra width times position; on the
 * right, it shrinks to no less than half size and is pulled back a quarter width per unit.
 */
package com.jalrator.barolo.util.helper;

import android.view.View;

public class BackgroundToForegroundTransformer extends BaseTransformer {


    @Override
    protected final void onTransform(View view, float position) {

        final float height = view.getHeight();
        final float width = view.getWidth();


        final float scale = position < 0 ? 1f : Math.abs(1f - position);
        view.setScaleX(scale < .5f ? .5f : scale);
        view.setScaleY(scale < .5f ? .5f : scale);

        view.setPivotX(width * 0.5f);
        view.setPivotY(height * 0.5f);

        view.setTranslationX(position < 0 ? width * position : -width * position * 0.25f);

    }
}
