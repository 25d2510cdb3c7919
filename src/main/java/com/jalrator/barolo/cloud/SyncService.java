/*
 * Runs a two-way sync between the local Realm database and the Parse cloud as queued background
 * work under job id 1987. onHandleWork stops early in debug mode or for users without the
 * heuristics field, and it handles a CLEAR_CLOUD request on its own. Otherwise it refreshes the
 * user and their sync setting, logging in again when the session is invalid. It then downloads
 * only when the cloud's last-update date is newer than the device's, uploads local changes in
 * batches unless the run is a sign-in sync, and broadcasts the outcome. The signedIn flag, set for
 * each intent, decides which broadcasts go out.
 */
package com.jalrator.barolo.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.JobIntentService;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.records.model.cloud.CloudUser;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncService extends JobIntentService {

    /**
     * One formatter serves both the cloud and the preference timestamps. A string in any other
     * pattern fails to parse, and the callers treat that as no date.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");
    private static final String TAG = "SyncService";
    /**
     * This is set from the SYNC_SIGNIN extra at the start of each run. A sign-in run skips the
     * upload and the SYNC_START broadcast, and it ends with SYNC_DONE instead of the SYNC result.
     */
    private boolean signedIn = false;

    public static void startSync(Context context, Intent intent) {
        enqueueWork(context, SyncService.class, 1987, intent);
    }

    public SyncService() {
        LogUtil.logDebug("Cloud SyncService started!");
    }

    private void broadcastSyncDone() {
        // Only sign-in runs get SYNC_DONE on an early exit. Other runs that stop early send
        // nothing from here.
        if (signedIn)
            sendBroadcast(new Intent("com.jalrator.barolo.action.SYNC_DONE"));
    }

    /**
     * To be run in a background thread
     */
    private static boolean saveInBatches(List<ParseObject> list) {
        int size = list.size();
        // An empty list returns false, and the caller reads that as nothing uploaded.
        if (size <= 0) {
            return false;
        }
        int batchSize = 350;
        // batches counts only full batches, so the loop runs batches + 1 times to take in the
        // remainder. For 720 objects batches is 2, and the third pass takes the last 20. For 700
        // objects the third pass takes subList(700, 700), which is empty.
        int batches = size / batchSize;
        Realm backgroundRealm = null;
        try {
            // save to the cloud in batches and update the local copies of each batch
            backgroundRealm = Realm.getDefaultInstance();
            for (int i = 0; i <= batches; i++) {
                List<ParseObject> batch = list.subList(i * batchSize, Math.min(list.size(), (i + 1) * batchSize));
                ParseObject.saveAll(batch);
                // Each batch is saved before its ids are written back locally. A failure stops the
                // loop, leaves the earlier batches already saved, and still returns false.
                Util.updateObjectIds(batch, backgroundRealm);
            }
            return true;
        } catch (Exception e) {
            LogUtil.logDebug(e.getMessage());
            return false;
        } finally {
            // The Realm instance was opened on this thread, so it is closed here whatever the
            // outcome.
            if (backgroundRealm != null) {
                backgroundRealm.close();
            }
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        signedIn = intent.getBooleanExtra("SYNC_SIGNIN", false);
        String type = intent.getStringExtra("_type");
        if (BaroloApplication.getInstance().debugMode
                || ParseUser.getCurrentUser() == null
                || !ParseUser.getCurrentUser().
                has("heuristics")) {
            broadcastSyncDone();
            return;
        }
        // CLEAR_CLOUD resets the cloud update date, records a delete version and wipes the local
        // database. It then broadcasts CLEAR_CLOUD even if one of those steps threw.
        if ("CLEAR_CLOUD".equals(type)) {
            try {
                Util.clearLastCloudUpdateDate();
                Util.saveDeleteVersion(this, new Date(), Constants.DELETE_VERSION.CLOUD);
                Util.resetLocalDb();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            sendBroadcast(new Intent("CLEAR_CLOUD"));
            return;
        }
        AppSettingModel appSettingModel;
        appSettingModel = BaroloApplication.getInstance().appSettings;
        Constants.SYNC_SETTING localSyncSetting =
                AppSettingModel.getSyncSetting();
        // This starts equal to the local setting and is replaced only when the fetched user
        // carries syncSetting.
        Constants.SYNC_SETTING currentSyncSetting = localSyncSetting;
        String email = ParseUser.getCurrentUser().getUsername();
        // The stored password is read before the fetch so that an expired session can be renewed
        // with it.
        String password = Util.loadSecureValue();
        try {
            ParseUser.getCurrentUser().fetch();
            if (ParseUser.getCurrentUser().
                    has("syncSetting")) {
                currentSyncSetting = Constants.SYNC_SETTING.
                        syncSettingFromValue(ParseUser.getCurrentUser().
                                getInt("syncSetting"));
            }
        } catch (ParseException e) {
            // invalid session: try to log in again
            if (e.getCode() == 209 &&
                    password != null) {
                // After a successful login the sync setting keeps its local value, because the
                // fetch that would read it has failed. With no stored password, or if logIn fails,
                // handleParseError runs and the run ends.
                try {
                    ParseUser.logIn(email, password);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                    Util.handleParseError(this, e,
                            Constants.SYNC_SETTING.CLOUD_SYNC);
                    broadcastSyncDone();
                    return;
                }
            } else {
                Util.handleParseError(this, e,
                        Constants.SYNC_SETTING.CLOUD_SYNC);
                broadcastSyncDone();
                return;
            }
        }
        // The current user is checked again after the fetch and login step, before any more calls
        // on it.
        if (ParseUser.getCurrentUser() == null) {
            LogUtil.logDebug("CurrentUser is null");
            broadcastSyncDone();
            return;
        }
        Constants.ACCOUNT_TYPE accountType = Util.getAccountType();
        appSettingModel = BaroloApplication.getInstance().appSettings;
        // The account type is applied only when it differs from the stored one.
        if (AppSettingModel.getAccountType() != accountType) {
            appSettingModel = BaroloApplication.getInstance().appSettings;
            AppSettingModel.setAccountType(accountType);
            Util.applyAccountType(accountType, this);
        }
        // setChanged starts as true and is cleared further down when the downloads return no ids.
        boolean setChanged = true;
        if (currentSyncSetting != localSyncSetting) {
            CloudUser.setSyncSetting(
                    currentSyncSetting, true);
        }
        // Any setting other than cloud sync ends the run here. The local database is wiped only
        // when the device was on cloud sync before.
        if (currentSyncSetting != Constants.SYNC_SETTING.CLOUD_SYNC) {
            if (localSyncSetting == Constants.SYNC_SETTING.CLOUD_SYNC) {
                Util.resetLocalDb();
            }
            broadcastSyncDone();
            return;
        }
        if (!Util.isPaidAccount()) {
            //disallow cloud sync service
            broadcastSyncDone();
            Util.cancelAllSyncs();
            return;
        }
        SharedPreferences preferences = this.getSharedPreferences("PREFS", MODE_PRIVATE);
        // LAST_UPLOAD_SYNC is written before the network check, so it records attempts as well as
        // completed syncs.
        preferences.edit().
                putString("LAST_UPLOAD_SYNC", dateFormat.format(new Date())).
                apply();

        if (!Util.isNetworkConnected(this)) {
            LogUtil.logDebug("No internet access for syncing with the cloud!");
            broadcastSyncDone();
            return;
        }
        // Entry 0 holds the message used for a key mismatch.
        String[] errorMessages = getResources().getStringArray(R.array.SYNC_ERRORS);
        Date remoteDate = null;
        try {
            String remoteDateString = ParseUser.getCurrentUser().getString("lastCloudUpdateDate");
            remoteDate = dateFormat.parse(remoteDateString);
        } catch (Exception e) {
            //No date or parse failed
        }
        Date restoreDate = null;
        try {
            String lastRestore = ParseUser.getCurrentUser().
                    getString("lastRestoreDate");
            restoreDate = dateFormat.parse(lastRestore);
        } catch (Exception e) {
            //No date or parse failed
        }
        Date localDate = null;
        String localDateString = preferences.getString("lastCloudUpdateDate", null);
        try {
            localDate = dateFormat.parse(localDateString);
        } catch (Exception e) {
            //No date or parse failed
        }
        Util.deleteIfRemotelyRestored(restoreDate, localDate);
        // download changes since the local date only when the cloud is newer
        Date downloadDate;
        if (localDate != null && remoteDate != null && remoteDate.after(localDate)) {
            downloadDate = localDate;
        } else {
            downloadDate = null;
        }
        if (!signedIn) {
            sendBroadcast(new Intent("com.jalrator.barolo.action.SYNC_START"));
        }
        if (!Util.verifyRemotePassword()) {
            //only keys don't match
            LogUtil.logDebug("Keys don't match");
            // On a key mismatch, scheduled syncs are cancelled and a SYNC broadcast carries the
            // first SYNC_ERRORS message.
            Util.cancelAllSyncs();
            String errMsg = errorMessages[0];
            Intent intent1 = new Intent("com.jalrator.barolo.action.SYNC");
            intent1.putExtra("SYNC_ERR_MSG", errMsg);
            sendBroadcast(intent1);
            broadcastSyncDone();
            return;
        }
        SyncResult result = new SyncResult();
        LogUtil.logDebug("Sync started@ " + new Date());
        LogUtil.logDebug("Sync started@ RemoteDate" + (downloadDate == null ? " No date" : downloadDate));
        LogUtil.logDebug("Sync started@ LocalDate" + (localDate == null ? " No date" : localDate));
        SyncDelta delta = null;
        // The download runs from localDate when the cloud is newer, or in full with a null date
        // when the device has never stored a date. When the remote date is missing or not after
        // the local one, the download is skipped.
        if (downloadDate != null || localDate == null) {
            // The ids returned by each download go to the matching upload query below. When
            // nothing was downloaded, null is passed instead.
            delta = new SyncDelta();
            Util.syncDownloadIcons(downloadDate, this);
            delta.groups.addAll(Util.downloadGroups(downloadDate));
            delta.types.addAll(Util.downloadTypes(downloadDate));
            delta.records.addAll(Util.downloadRecords(this, downloadDate));
        } else {
            LogUtil.logDebug("No download was required!");
        }
        boolean uploaded = false;
        List<ParseObject> parseObjectList;
        if (!signedIn) {
            parseObjectList = new ArrayList<>();
            // Custom icons come first, then groups, types and records, and saveInBatches saves
            // them in that list order.
            parseObjectList.addAll(Util.getCustomIconsForCloud(this));
            List<Group> groupList = Util.getGroupsToUpload(localDate,
                    delta != null ? delta.groups : null);
            if (groupList != null) {
                parseObjectList.addAll(groupList);
            }
            List<Type> typeList = Util.getTypesToUpload(
                    localDate, delta != null ? delta.types : null);
            if (typeList != null) {
                parseObjectList.addAll(typeList);
            }
            List<Record> records = Util.getRecordsToUpload(this, localDate,
                    delta != null ? delta.records : null);
            if (records != null) {
                parseObjectList.addAll(records);
            }
            uploaded = saveInBatches(parseObjectList);
        } else {
            LogUtil.logDebug("No upload was required!");
        }
        if (!uploaded) {
            LogUtil.logDebug("No upload was required!");
        }
        // mustUpdate stays true only when at least one download returned an id.
        if (delta == null) {
            setChanged = false;
        } else {
            int n = delta.groups.size() + delta.types.size() + delta.records.size();
            if (n <= 0) {
                setChanged = false;
            }
        }
        result.mustUpdate = setChanged;
        result.uploaded = uploaded;
        // The local update time is saved at the end of every run that reaches this point. The
        // cloud date moves forward only after a successful upload.
        Util.saveLastCloudUpdate(this);
        if (result.uploaded) {
            Util.setLastCloudUpdateDate(new Date());
        }
        // Sign-in runs end with SYNC_DONE. Other runs send SYNC with MUST_UPDATE so that receivers
        // can decide whether to refresh.
        if (signedIn) {
            sendBroadcast(new Intent("com.jalrator.barolo.action.SYNC_DONE"));
        } else {
            Intent resultIntent = new Intent("com.jalrator.barolo.action.SYNC");
            resultIntent.putExtra("MUST_UPDATE", result.mustUpdate);
            sendBroadcast(resultIntent);
        }
    }

    private final class SyncResult {
        /**
         * Holds the two outcome flags that the end of onHandleWork reports.
         */
        boolean mustUpdate = false,
                uploaded = false;
    }

    private final class SyncDelta {
        /**
         * Holds the ids returned by the record, type and group downloads.
         */
        List<Integer> records = new ArrayList<>(),
                types = new ArrayList<>(),
                groups = new ArrayList<>();
    }
}
