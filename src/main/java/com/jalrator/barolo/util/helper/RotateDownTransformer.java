/*
 * Rotates each view about its bottom-centre point in proportion to its position.
 */
package com.jalrator.barolo.util.helper;

import android.view.View;

public class RotateDownTransformer
        extends BaseTransformer {
    @Override
    protected final void onTransform(View view, float position) {
        float width = view.getWidth();
        float height = view.getHeight();
        // The two negative factors multiply to 18.75, so position 1 gives 18.75 degrees and -0.5
        // gives -9.375.
        float rotation = position * -15.0f * -1.25f;
        view.setPivotX(width * 0.5f);
        view.setPivotY(height);
        view.setRotation(rotation);
    }

    @Override
    protected final boolean shouldTransform() {
        return true;
    }

}
