package com.jalrator.barolo.main;

import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;

/**
 * Brings the FAB back once the permission snackbar goes away, whatever the dismiss event.
 */
final class MainActivity$49$1 extends BaseTransientBottomBar.BaseCallback<Snackbar> {
    final MainActivity$49 this$49;

    MainActivity$49$1(MainActivity$49 this_49) {
        this$49 = this_49;
    }

    @Override
    public final void onDismissed(Snackbar snackbar, int event) {
        super.onDismissed(snackbar, event);
        this$49.mainActivity.animateFabIn();
    }
}
