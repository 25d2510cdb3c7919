package com.jalrator.barolo.util.helper;

import android.view.View;

/**
 * The page leaving to the left slides away; the page coming from the right stays in place behind
 * it, fading in and growing from three quarters of its size.
 */
public class DepthPageTransformer extends BaseTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    protected final void onTransform(View view, float position) {
        if (position <= 0f) {
            view.setAlpha(1f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        } else if (position <= 1f) {
            final float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            view.setAlpha(1f - position);
            view.setTranslationX(-view.getWidth() * position);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    @Override
    protected final boolean shouldTransform() {
        return true;
    }
}
