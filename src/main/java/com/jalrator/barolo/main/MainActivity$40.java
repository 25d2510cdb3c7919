package com.jalrator.barolo.main;

import android.support.design.widget.Snackbar;

import com.jalrator.barolo.R;

final class MainActivity$40 implements Runnable {
    final MainActivity mainActivity;


    MainActivity$40(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void run() {
        // The snackbar may be gone; it is retitled to the syncing message only while still set.
        if (this.mainActivity.initSyncSnackbar != null) {
            Snackbar snackbar = this.mainActivity.initSyncSnackbar;
            snackbar.setText(snackbar.c.getText(R.string.syncing_msg));
        }
    }
}
