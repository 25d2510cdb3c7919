package com.jalrator.barolo.main;

import android.view.MotionEvent;
import android.view.View;

final class MainActivity$14 implements View.OnTouchListener {
    final MainActivity mainActivity;

    MainActivity$14(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Action 1 is ACTION_UP; returning true consumes the release while the FAB animates, so no
        // click fires.
        if (event.getAction() == 1) {
            return this.mainActivity.fabAnimating;
        }
        return false;
    }
}
