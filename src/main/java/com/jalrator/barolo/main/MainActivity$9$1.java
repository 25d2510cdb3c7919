package com.jalrator.barolo.main;

import android.support.design.widget.Snackbar;

/**
 * Brings the FAB back after the restore message snackbar is dismissed.
 */
final class MainActivity$9$1 extends Snackbar.Callback {
    final MainActivity$9 this$9;

    MainActivity$9$1(MainActivity$9 this_9) {
        this$9 = this_9;
    }

    @Override
    public final void onDismissed(Snackbar snackbar, int event) {
        super.onDismissed(snackbar, event);
        this$9.mainActivity.animateFabIn();
    }
}
