package com.jalrator.barolo.welcome.migrate;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.Blowfish;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Brings beta-era accounts to the current key format. A beta account keeps its remote password
 * only as "userHeuristicsKey" (the remote password encrypted with the account password) and has no
 * "heuristics" check value; beta users' trials restart from the day of their upgrade.
 */
public final class BetaUpgrade {

    public interface BetaUpgradeCallback {
        void onBetaUpgradeFinished(boolean success);
    }

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");

    private BetaUpgrade() {
    }

    /**
     * Recovers the remote password from "userHeuristicsKey" with the account password, stores it
     * locally like a new key and writes the "heuristics" check value; the callback runs on the UI
     * thread with the outcome.
     */
    public static void startBetaUpgrade(final Activity activity, final String password, final BetaUpgradeCallback callback) {
        final String userKey = ParseUser.getCurrentUser().getString("userHeuristicsKey");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                String remotePassword;
                try {
                    remotePassword = AES256Native.decryptWithPassword(userKey.getBytes(), password);
                } catch (Exception e) {
                    return false;
                }
                if (remotePassword == null || remotePassword.length() == 0) {
                    return false;
                }
                Blowfish bf = BaroloApplication.getBlowfish(true);
                String aesPass = new String(AES256Native.encryptWithPassword(remotePassword.getBytes(), password));
                String remotePasswordBF = Blowfish.encode(bf.encrypt(remotePassword.getBytes()));
                activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
                        .putString("_REMOTE_PASSWORD", remotePasswordBF)
                        .putString("AES_REMOTE_PASSWORD", aesPass)
                        .putString("BETA_UPGRADE_DATE", dateFormat.format(new Date()))
                        .apply();
                new BackupManager(activity).dataChanged();

                ParseUser.getCurrentUser().put("heuristics",
                        new String(AES256Native.encryptWithPassword(Util.COPYRIGHT_MARKER.getBytes(), remotePassword)));
                ParseUser.getCurrentUser().saveInBackground();
                extendTrialStart();
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                callback.onBetaUpgradeFinished(success);
            }
        }.execute();
    }

    /**
     * A beta account without a paid level gets its trial counted from the day of its upgrade, once:
     * an earlier trialStartDate is moved to that day.
     */
    public static void extendTrialStart() {
        ParseUser user = ParseUser.getCurrentUser();
        String upgradeDate = BaroloApplication.getInstance().prefs.getString("BETA_UPGRADE_DATE", null);
        if (user == null || upgradeDate == null || user.has("paidLevel")) {
            return;
        }
        try {
            String trialStart = user.getString("trialStartDate");
            if (trialStart == null || dateFormat.parse(trialStart).before(dateFormat.parse(upgradeDate))) {
                user.put("trialStartDate", upgradeDate);
                user.saveInBackground();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * An account whose key predates the "heuristics" check value gets it written from the locally
     * stored remote password.
     */
    public static void upgradeLegacyHeuristics(Activity activity) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null || user.has("heuristics")) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        String remotePassword = prefs.getString("_REMOTE_PASSWORD", null);
        Blowfish bf = BaroloApplication.getBlowfish(false);
        if (remotePassword == null || bf == null) {
            return;
        }
        remotePassword = Blowfish.bytesToString(bf.decrypt(Blowfish.decode(remotePassword.getBytes())));
        user.put("heuristics", new String(AES256Native.encryptWithPassword(Util.COPYRIGHT_MARKER.getBytes(), remotePassword)));
        user.saveInBackground();
    }
}
