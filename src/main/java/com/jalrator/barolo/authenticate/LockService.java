/*
 * Service that reacts to the app's task being removed by locking down state for a signed-in Parse
 * user. On create, and again after a task removal, it shows a notification if the app settings ask
 * for one; it cannot be bound, since onBind returns null. On task removal it sets a lock flag,
 * disconnects the bubble service, cancels notifications and empties the clipboard, then always
 * stops itself; any exception is only logged.
 */
package com.jalrator.barolo.authenticate;

import android.app.Service;
import android.content.ClipData;
import android.content.Intent;
import android.os.IBinder;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.bubble.BubblesManager;
import com.parse.ParseUser;

public class LockService extends Service {

    private static final String TAG = "LockService";

    @Override
    public void onCreate() {
        super.onCreate();

        if (BaroloApplication.getInstance().appSettings.isShowInNotifications())
            Util.showNotification(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            if(ParseUser.getCurrentUser() != null) {
                // Records LOCK_FLAG as true in the PREFS preferences; only done when a user is
                // signed in.
                getSharedPreferences("PREFS", 0).edit().putBoolean("LOCK_FLAG", true).apply();

                // Disconnect bubble service
                BubblesManager bubblesManager = BaroloApplication.getInstance().bubblesManager;
                bubblesManager.context.unbindService(bubblesManager.connection);

                // dismiss notifications
                Util.cancelNotification(getApplicationContext());

                // set clipboard empty
                if (BaroloApplication.getInstance().getClipboardManager().hasPrimaryClip()) {
                    // Replacing the primary clip with an empty plain-text clip removes whatever
                    // was copied before.
                    ClipData empty = ClipData.newPlainText("", "");
                    BaroloApplication.getInstance().getClipboardManager().setPrimaryClip(empty);
                }
            }
            // Runs after the cancel above, so with the setting on the notification is shown again
            // whether or not a user was signed in.
            if (BaroloApplication.getInstance().appSettings.isShowInNotifications())
                Util.showNotification(this);

        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());
        }
        // Reached whether or not the try block threw, so every task removal ends the service.
        stopSelf();
    }
}
