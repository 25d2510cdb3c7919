package com.jalrator.barolo.main;

import android.view.View;

import com.jalrator.barolo.util.Util;

final class MainActivity$49$2 implements View.OnClickListener {
    final MainActivity$49 this$49;

    MainActivity$49$2(MainActivity$49 this_49) {
        this$49 = this_49;
    }

    /**
     * Sends the user to app settings, where the permission can be granted.
     */
    @Override
    public final void onClick(View v) {
        Util.openAppSettings();
        this$49.mainActivity.snackbar.a(3);
    }
}
