/*
 * Reacts to Parse push notifications by reading the JSON payload in "com.parse.Data". When the
 * push came from a different installation and a user is logged in, it starts SyncService with
 * SYNC_UPLOAD and the CLOUD_SYNC_SKIP_INTERVAL flag.
 */
package com.jalrator.barolo.sync.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalrator.barolo.sync.SyncService;
import com.jalrator.barolo.util.LogUtil;
import com.parse.ParseInstallation;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSyncReceiver extends ParsePushBroadcastReceiver {

    private static final String CLOUD_SYNC_RECEIVER_TAG = CloudSyncReceiver.class.getSimpleName();

    @Override
    protected void onPushReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        String data = bundle.getString("com.parse.Data");

        try {
            JSONObject jsonObject = new JSONObject(data);
            // If "_installationId" is missing, getString throws a JSONException, which is caught,
            // and no sync starts.
            String installationId = jsonObject.getString("_installationId");

            // A push carrying this device's own installation id is ignored, so the device does not
            // sync again in response to its own change.
            if (!ParseInstallation.getCurrentInstallation().getInstallationId().equals(installationId)) {

                new StringBuilder("Sync push received@ ").append(new Date());
                LogUtil.log();

                Intent syncIntent = new Intent(context, SyncService.class);
                syncIntent.putExtra("_type", "SYNC_UPLOAD");
                syncIntent.putExtra("CLOUD_SYNC_SKIP_INTERVAL", true);

                if (ParseUser.getCurrentUser() != null) {
                    context.startService(syncIntent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
