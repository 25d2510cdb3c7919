package com.jalrator.barolo.util.helper.widget;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Button that shows a spinning progress circle beside its text while work runs, and takes no taps
 * meanwhile.
 */
public class ProgressButton extends AppCompatButton {

    private CircularProgressDrawable progress;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showProgress() {
        if (progress == null) {
            int size = (int) getTextSize();
            progress = new CircularProgressDrawable(getContext());
            progress.setStrokeWidth(size / 8f);
            progress.setCenterRadius(size / 2f - size / 8f);
            progress.setColorSchemeColors(getCurrentTextColor());
            progress.setBounds(0, 0, size, size);
        }
        setEnabled(false);
        setCompoundDrawables(progress, null, null, null);
        progress.start();
    }

    public void hideProgress() {
        if (progress != null) {
            progress.stop();
        }
        setCompoundDrawables(null, null, null, null);
        setEnabled(true);
    }
}
