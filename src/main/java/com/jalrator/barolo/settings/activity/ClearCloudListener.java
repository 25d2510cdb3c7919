/*
 * Confirm button of the sync-off warning: turns sync off locally and asks SyncService to clear the
 * cloud data, then shows a progress dialog that the activity's CLEAR_CLOUD receiver later hides.
 */
package com.jalrator.barolo.settings.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.sync.SyncService;
import com.jalrator.barolo.util.Util;

final class ClearCloudListener implements DialogInterface.OnClickListener {

    private final CloudSettingsActivity activity;

    public ClearCloudListener(CloudSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // remove cloud data and disable sync
        activity.clearingCloud = true;
        // Both the stored setting and Util.setSyncEnabled are switched off before the clear
        // request is sent.
        BaroloApplication.getInstance().appSettings.setSyncWithCloud(false);
        Util.setSyncEnabled(false);
        activity.updateSyncSwitch(false);

        // The _type extra selects the clear action; clearingCloud, set just above, keeps Back
        // ignored until the result broadcast arrives.
        Intent intent = new Intent(activity, SyncService.class);
        intent.putExtra("_type", "CLEAR_CLOUD");
        activity.startService(intent);

        activity.progressDialog = Util.showLoading(activity, activity.getString(R.string.please_wait));
        activity.syncOffDialog.dismiss();
    }

}
