/*
 * Starts a sync when a Parse push arrives from a different installation. onPushReceive reads the
 * sender's installation id from the push's JSON payload and ignores pushes that came from this
 * device. It then queues SyncService with the SYNC_UPLOAD type, but only if a user is logged in.
 */
package com.jalrator.barolo.cloud.receiver;

import android.content.Context;
import android.content.Intent;

import com.jalrator.barolo.cloud.SyncService;
import com.jalrator.barolo.util.LogUtil;
import com.parse.ParseInstallation;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSyncReceiver extends ParsePushBroadcastReceiver {

    private static final String TAG = "CloudSyncReceiver";

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // read which installation sent the push
        String pushJSONData = intent.getExtras().getString("com.parse.Data");
        try {
            // A payload without _installationId throws JSONException, which is printed, and the
            // push is then ignored.
            String originInstallationId = new JSONObject(pushJSONData).getString("_installationId");
            if (!ParseInstallation.getCurrentInstallation().getInstallationId().equals(originInstallationId)) {
                // don't react to your own pushes
                LogUtil.logDebug("Sync push received@ " + new Date());
                // SYNC_SIGNIN is not set here, so SyncService treats this as a regular run that
                // uploads as well as downloads.
                Intent pushIntent = new Intent(context, SyncService.class);
                pushIntent.putExtra("_type", "SYNC_UPLOAD");
                pushIntent.putExtra("CLOUD_SYNC_SKIP_INTERVAL", true);
                if (ParseUser.getCurrentUser() != null) {
                    SyncService.startSync(context, pushIntent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
