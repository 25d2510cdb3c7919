package com.jalrator.barolo;

import android.support.design.widget.Snackbar;

final class MainActivity$3
    implements Runnable
{

    final MainActivity val$activity;

    // Shows the restore message once; the new record button returns after the snackbar is dismissed
    @Override
    public final void run()
    {
        if (val$activity.getIntent() != null)
        {
            // The message shows only when the preference flag is true and the intent carries a
            // RESTORE_MSG string. The flag is cleared before showing, so the message appears once
            // even if this runs again.
            boolean flag = val$activity.prefs.getBoolean("RESTORE_MSG", false);
            String s = val$activity.getIntent().getStringExtra("RESTORE_MSG");
            if (s != null && flag)
            {
                val$activity.hideNewRecordButton();
                val$activity.prefs.edit().putBoolean("RESTORE_MSG", false).apply();
                // Duration 0 is Snackbar.LENGTH_LONG. The button stays hidden until the dismiss
                // callback runs.
                Snackbar snackbar = Snackbar.make(val$activity.mNewRecord, s, 0);
                snackbar.setCallback(new MainActivity$3$1(this));
                snackbar.show();
                return;
            }
        }
        val$activity.showNewRecordButton();
    }

    MainActivity$3(MainActivity mainactivity)
    {
        val$activity = mainactivity;
    }
}
