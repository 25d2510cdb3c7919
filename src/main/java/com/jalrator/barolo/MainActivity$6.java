package com.jalrator.barolo;

import android.view.MotionEvent;
import android.view.View;

final class MainActivity$6
    implements View.OnTouchListener
{

    final MainActivity val$activity;

    // Consumes the touch release while an animation is running
    @Override
    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        // Action 1 is ACTION_UP. Other actions, and releases when not animating, return false and
        // reach the view normally.
        return motionevent.getAction() == 1 && val$activity.animating;
    }

    MainActivity$6(MainActivity mainactivity)
    {
        val$activity = mainactivity;
    }
}
