package com.jalrator.barolo;

import android.content.DialogInterface;

/**
 * Dialog button handler that only dismisses the dialog and does nothing else.
 */
final class MainActivity$12
    implements DialogInterface.OnClickListener
{

    final MainActivity val$activity;

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
    }

    MainActivity$12(MainActivity mainactivity)
    {
        val$activity = mainactivity;
    }
}
