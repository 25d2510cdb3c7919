/*
 * Cancel button of the sync-off warning: closes it and puts the switch back on through
 * updateSyncSwitch, so onCheckedChanged skips it and the stored sync settings stay unchanged.
 */
package com.jalrator.barolo.settings.activity;

import android.content.DialogInterface;

final class KeepSyncListener implements DialogInterface.OnClickListener {

    private final CloudSettingsActivity activity;

    public KeepSyncListener(CloudSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        activity.updateSyncSwitch(true);
    }

}
