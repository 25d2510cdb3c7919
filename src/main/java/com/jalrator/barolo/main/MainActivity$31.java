package com.jalrator.barolo.main;

import android.widget.Toast;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.Util;

final class MainActivity$31 implements MainActivity.SyncCheckCallback {
    final MainActivity mainActivity;

    MainActivity$31(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onSuccess() {
        Util.startSync(mainActivity, true, false);
    }

    @Override
    public final void onFailure() {
        // 0 is VISIBLE: the toast (entry 3 of SYNC_ERRORS) shows only while the sync warning is
        // hidden.
        if (mainActivity.mSyncWarning.getVisibility() != 0) {
            Toast.makeText(mainActivity, 
                    mainActivity.getResources().getStringArray(R.array.SYNC_ERRORS)[3], 0).show();
        }
    }
}
