package com.jalrator.barolo.main;

import android.view.View;

import com.jalrator.barolo.util.helper.IMyViewHolderClicks;

final class MainActivity$SyncMethodAdapter$1 implements IMyViewHolderClicks {
    final MainActivity.SyncMethodAdapter this$1;

    MainActivity$SyncMethodAdapter$1(MainActivity.SyncMethodAdapter this_SyncMethodAdapter) {
        this$1 = this_SyncMethodAdapter;
    }

    /**
     * Passes the tapped option's sync setting to the activity, then closes the dialog only if it
     * is still showing.
     */
    @Override
    public final void onItemClick(View caller, int position) {
        MainActivity.access$7900(this$1.mainActivity, ((MainActivity.SyncOption) this$1.options.get(position)).syncSetting);
        if (this$1.dialog != null && this$1.dialog.isShowing()) {
            this$1.dialog.dismiss();
        }
    }
}
