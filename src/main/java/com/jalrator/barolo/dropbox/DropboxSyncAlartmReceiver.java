/*
 * Handles an alarm broadcast by starting a sync only when Dropbox is the chosen sync setting, an
 * access token is stored, automatic Dropbox sync is turned on and a Parse user is signed in. If
 * any of these checks fails, it returns without doing anything.
 */
package com.jalrator.barolo.dropbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import java.util.Date;

public class DropboxSyncAlartmReceiver extends BroadcastReceiver{
    private static final String TAG = "DropboxSyncAlartmReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (BaroloApplication.getInstance().appSettings.getSyncSetting()
                == Constants.SYNC_SETTING.DROPBOX_SYNC) {
            if (!Dropbox.getInstance().isLinked())
                return;
            if (!BaroloApplication.getInstance().appSettings.isAutomaticDropboxSync())
                return;
            // Without a signed-in user the Dropbox folder lookups return null, so no sync is
            // started.
            if (ParseUser.getCurrentUser() != null)
            {
                // The log records when the alarm fired and the configured automatic sync duration.
                LogUtil.logDebug(String.format("onReceive Dropbox Sync@ %1$s %2$s",
                        new Date().toString(), Long.toString(BaroloApplication.getInstance().
                                appSettings.getAutoSyncDuration())));

                Util.startSync(context, false, false);
            }
        }
    }
}
