/*
 * Reacts to a scheduled broadcast by starting a sync, but only when the app is set to cloud sync
 * and a Parse user is logged in.
 */
package com.jalrator.barolo.cloud.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

public class CloudSyncAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "CloudSyncAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logDebug("onReceive CloudSyncAlarmReceiver");
        // Both checks run when the broadcast arrives, so an alarm that is still scheduled after
        // cloud sync is switched off, or after logout, starts nothing.
        if (AppSettingModel.getSyncSetting() == Constants.SYNC_SETTING.CLOUD_SYNC &&
                ParseUser.getCurrentUser() != null) {
            Util.startSync(context, false, false);
        }
    }
}
