/*
 * Touch listener for an AppCompatAutoCompleteTextView that detects a press on its left or right
 * compound drawable and passes it to the subclass's onDrawableClick. The drawable is captured once
 * at construction, so one set later is not seen. Only ACTION_DOWN is tested, against a band as
 * wide as the drawable plus a 10-pixel slop on each side and spanning the padded height. A hit
 * returns onDrawableClick's result; anything else returns false.
 */
package com.jalrator.barolo.util.helper;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.view.MotionEvent;
import android.view.View;

public abstract class DrawableOnTouchListener implements View.OnTouchListener {
    private Drawable drawable;
    private final int touchSlop = 10;
    private Which side;

    protected DrawableOnTouchListener(final AppCompatAutoCompleteTextView view, Which side) {
        this.side = side;
        Drawable[] drawables = view.getCompoundDrawables();
        if (drawables.length == 4) {
            // getCompoundDrawables orders the drawables left, top, right, bottom, so Right takes
            // index 2.
            if(side == Which.Left)
                this.drawable = drawables[0];
            else
                this.drawable = drawables[2];
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && this.drawable != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            Rect bounds = this.drawable.getBounds();

            boolean inBounds = false;

            if(this.side == Which.Left) {
                // For example, a left padding of 16 and a drawable width of 48 accept x from 6 to
                // 74.
                if (x >= (view.getPaddingLeft() - touchSlop) && x <= (view.getPaddingLeft() + bounds.width() + touchSlop) && y >= (view.getPaddingTop() - touchSlop) && y <= ((view.getHeight() - view.getPaddingBottom()) + touchSlop)) {
                    inBounds = true;
                }
            }
            else {
                // The inner edge accounts for right padding. For example, width 500, drawable 48 and
                // padding 16 accept x from 426 to 494.
                if (x >= (view.getWidth() - view.getPaddingRight() - bounds.width() - touchSlop) && x <= (view.getWidth() - view.getPaddingRight() + touchSlop) && y >= (view.getPaddingTop() - touchSlop) && y <= ((view.getHeight() - view.getPaddingBottom()) + touchSlop)) {
                    inBounds = true;
                }

            }

            if (inBounds) {
                return onDrawableClick();
            }
        }
        return false;
    }

    public abstract boolean onDrawableClick();

    public enum Which{
        Left, Right
    }
}
