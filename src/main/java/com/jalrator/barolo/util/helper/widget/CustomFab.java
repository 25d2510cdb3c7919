package com.jalrator.barolo.util.helper.widget;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

import com.gordonwong.materialsheetfab.AnimatedFab;

/**
 * Floating action button that MaterialSheetFab can move and show or hide.
 */
public class CustomFab extends FloatingActionButton implements AnimatedFab {

    public CustomFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the button moved by the given offset from its laid-out place.
     */
    @Override
    public void show(float translationX, float translationY) {
        setTranslationX(translationX);
        setTranslationY(translationY);
        show();
    }
}
