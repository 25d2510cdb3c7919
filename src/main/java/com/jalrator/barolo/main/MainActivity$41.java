package com.jalrator.barolo.main;

import android.support.design.widget.Snackbar;

final class MainActivity$41 extends Snackbar.Callback {
    final MainActivity mainActivity;

    MainActivity$41(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onDismissed(Snackbar snackbar, int event) {
        // Once the snackbar is dismissed, the FAB comes back, then the activity hook runs.
        super.onDismissed(snackbar, event);
        this.mainActivity.animateFabIn();
        MainActivity.access$3000(this.mainActivity);
    }
}
