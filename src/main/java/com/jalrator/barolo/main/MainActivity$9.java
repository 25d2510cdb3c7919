package com.jalrator.barolo.main;

import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;

final class MainActivity$9 implements Runnable {
    final MainActivity mainActivity;

    MainActivity$9(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void run() {
        if (mainActivity.getIntent() != null) {
            boolean msgRead = mainActivity.prefs.getBoolean("RESTORE_MSG", false);
            String msg = mainActivity.getIntent().getStringExtra("RESTORE_MSG");
            // The message shows only when the intent carries it and the RESTORE_MSG flag is true;
            // clearing the flag shows it once.
            if (msg == null || !msgRead) {
                mainActivity.animateFabIn();
                return;
            }
            mainActivity.animateFabOut();
            mainActivity.prefs.edit().putBoolean("RESTORE_MSG", false).apply();
            // Snackbar length 0 is LENGTH_LONG.
            Snackbar recordRestore = Snackbar.make(mainActivity.mNewRecord, msg, 0);
            recordRestore.a((BaseTransientBottomBar.BaseCallback<Snackbar>) new MainActivity$9$1(this));
            recordRestore.a();
            return;
        }
        mainActivity.animateFabIn();
    }
}
