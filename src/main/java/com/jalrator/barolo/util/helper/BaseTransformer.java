package com.jalrator.barolo.util.helper;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Base for the page transformers. Unless shouldTransform() says the pages slide, each page is held
 * in place, so onTransform alone decides how it moves.
 */
public abstract class BaseTransformer implements ViewPager.PageTransformer {

    protected abstract void onTransform(View view, float position);

    protected boolean shouldTransform() {
        return false;
    }

    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(shouldTransform() ? 0f : -page.getWidth() * position);
        onTransform(page, position);
    }
}
