/*
 * Serializable holder for a user's name, id and password, plus a static setter for the sync
 * setting. setSyncSetting always stores the setting in the app settings. Unless the value was just
 * read from the cloud, it also copies the setting to the current Parse user and saves it in the
 * background.
 */
package com.jalrator.barolo.records.model.cloud;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.parse.ParseUser;

import java.io.Serializable;

public class CloudUser implements Serializable {
    public String userName;
    public String userId;
    public String password = "";

    public static void setSyncSetting(Constants.SYNC_SETTING syncSetting, boolean retrievingFromCloud) {
        AppSettingModel settings = BaroloApplication.getInstance().appSettings;
        settings.setSyncSetting(syncSetting);

        // When the value came from the cloud, the server already holds it, so writing it back is
        // skipped.
        if (!retrievingFromCloud) {
            ParseUser.getCurrentUser().put("syncSetting", syncSetting.value);
            // syncWithCloud is true only for CLOUD_SYNC and false for every other setting.
            ParseUser.getCurrentUser().put("syncWithCloud", syncSetting == Constants.SYNC_SETTING.CLOUD_SYNC);
            ParseUser.getCurrentUser().saveInBackground();
        }
    }


}
