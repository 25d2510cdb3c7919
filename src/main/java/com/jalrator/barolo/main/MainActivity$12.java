package com.jalrator.barolo.main;

import android.content.DialogInterface;

/**
 * Button handler that only closes the dialog and does nothing else.
 */
final class MainActivity$12 implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    MainActivity$12(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface btnNo, int which) {
        btnNo.dismiss();
    }
}
