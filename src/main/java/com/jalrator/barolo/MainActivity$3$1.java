package com.jalrator.barolo;

import android.support.design.widget.Snackbar;

final class MainActivity$3$1 extends Snackbar.Callback
{

    final MainActivity$3 this$1;

    /**
     * Brings the new record button back once the restore snackbar is dismissed, for any dismissal
     * reason.
     */
    @Override
    public final void onDismissed(Snackbar snackbar, int i)
    {
        super.onDismissed(snackbar, i);
        this$1.val$activity.showNewRecordButton();
    }

    MainActivity$3$1(MainActivity$3 runnable)
    {
        super();
        this$1 = runnable;
    }
}
