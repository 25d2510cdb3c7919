package com.jalrator.barolo.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

/**
 * Starts a sync on each Wi-Fi alarm, but only while Wi-Fi sync is selected, automatic Wi-Fi sync
 * is on and a user is logged in.
 */
public class WifiSyncAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logDebug("onReceive WifiSyncAlarmReceiver");
        if (AppSettingModel.getSyncSetting() == Constants.SYNC_SETTING.WIFI_SYNC &&
                AppSettingModel.isAutomaticWifiSync() && ParseUser.getCurrentUser() != null) {
            Util.startSync(context, false, false);
        }
    }
}
