/*
 * Runs cloud synchronization on the IntentService worker thread, with the "_type" extra choosing
 * between clearing cloud data, an upload sync and a sign-in sync. onHandleIntent first checks that
 * sync is not suspended and that a user is logged in. It then refreshes the user to read the
 * server-side syncWithCloud flag, updates the account type and checks that the sync feature is
 * available, and only then calls sync. sync compares cloud and local timestamps to decide whether
 * to pull, uploads changed objects through saveInBatches and ends with a broadcast. State is
 * shared through the current ParseUser's fields, the "PREFS" SharedPreferences and
 * CLOUD_DATE_FORMAT.
 */
package com.jalrator.barolo.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.authenticate.LockActivity;
import com.jalrator.barolo.groups.model.Group;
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

public class SyncService extends IntentService {

    private static final String SYNC_SERVICE_TAG = SyncService.class.getSimpleName();
    /**
     * Every sync timestamp in this class is formatted and parsed with this pattern, which uses
     * dots between hour, minute and second and a numeric zone offset. A stored string in any other
     * shape fails to parse, and this class then treats that date as missing.
     */
    private static final SimpleDateFormat CLOUD_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ", BaroloApplication.getLocale());

    public SyncService() {
        super("SyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Only SYNC_SIGNIN, CLEAR_CLOUD and SYNC_UPLOAD are compared below. Any other value still
        // passes the checks and writes LAST_UPLOAD_SYNC, but never reaches sync.
        String syncType = intent.getStringExtra("_type");

        // Callers of SYNC_SIGNIN wait for SYNC_DONE, so each early exit still sends it for that
        // type. A user without the "heuristics" field is treated like no user at all.
        if (BaroloApplication.getInstance().syncSuspended
                || ParseUser.getCurrentUser() == null
                || !ParseUser.getCurrentUser().has("heuristics")) {

            if (syncType.equals("SYNC_SIGNIN")) {
                sendBroadcast(new Intent("com.jalrator.barolo.action.SYNC_DONE"));
            }
            return;
        }

        // CLEAR_CLOUD runs before the user is refreshed. If a ParseException occurs, the remaining
        // delete steps are skipped, but the CLEAR_CLOUD broadcast is still sent.
        if (syncType.equals("CLEAR_CLOUD")) {

            try {
                Util.deleteCloudData(this);
                Util.updateDeleteVersion(this, new Date(), Constants.DELETE_VERSION.CLOUD);
                Util.saveUserSettings();
            } catch (ParseException pe) {
                pe.printStackTrace();
            }

            Intent clearCloudIntent = new Intent("CLEAR_CLOUD");
            sendBroadcast(clearCloudIntent);

            return;
        }

        AppSettingModel appSettings = BaroloApplication.getInstance().appSettingModel;
        boolean localSyncWithCloud = com.jalrator.barolo.settings.model.AppSettingModel.isSyncWithCloud();
        boolean syncWithCloud;

        // Fetching the user picks up the syncWithCloud value saved on the server. For any failure
        // other than an invalid session, the locally stored setting is used instead.
        try {
            ParseUser.getCurrentUser().fetch();
            syncWithCloud = ParseUser.getCurrentUser().getBoolean("syncWithCloud");
        } catch (ParseException e) {

            // The session is no longer valid: the user has to log in again
            if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                LogUtil.log();

                // The flag in PREFS records that a new login is needed. LockActivity is then
                // started with flags that clear the existing task, and no SYNC_DONE is sent on
                // this path.
                SharedPreferences sharedPreferences = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
                sharedPreferences.edit().putBoolean("CHANGE_PASSWORD_LOGIN_REQUIRED", true).apply();

                Intent intent1 = new Intent(this, LockActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent1);
                return;
            }
            e.printStackTrace();
            syncWithCloud = localSyncWithCloud;
        }

        if (ParseUser.getCurrentUser() == null) {
            LogUtil.log();
            if (syncType.equals("SYNC_SIGNIN")) {
                sendBroadcast(new Intent("com.jalrator.barolo.action.SYNC_DONE"));
            }
            return;
        }

        boolean configuredSyncWithCloud = syncWithCloud;
        // The account type is stored and applied whenever it differs from the saved one. This
        // happens before the feature check, so it takes effect even when no sync follows.
        Constants.ACCOUNT_TYPE accountType = getAccountType();

        if (com.jalrator.barolo.settings.model.AppSettingModel.getAccountType() != accountType) {
            com.jalrator.barolo.settings.model.AppSettingModel.setAccountType(accountType);
            Util.applyAccountType(accountType, this);
        }

        if (!Util.isFeatureAvailable(Constants.Pro_Feature.sync)) {
            if (syncType.equals("SYNC_SIGNIN")) {
                sendBroadcast(new Intent("com.jalrator.barolo.action.SYNC_DONE"));
            }
            return;
        }

        // There are three cases. If sync is off in the cloud but on locally, the local setting is
        // switched off and saved. If it is off in both, nothing is done. If it is on in the cloud,
        // sync runs whatever the local value is.
        if (!configuredSyncWithCloud && localSyncWithCloud) {
            com.jalrator.barolo.settings.model.AppSettingModel.setSyncWithCloud(false);
            Util.saveUserSettings();

            if (syncType.equals("SYNC_SIGNIN")) {
                sendBroadcast(new Intent("com.jalrator.barolo.action.SYNC_DONE"));
            }

        } else if (!configuredSyncWithCloud) {
            LogUtil.log();

            if (syncType.equals("SYNC_SIGNIN")) {
                sendBroadcast(new Intent("com.jalrator.barolo.action.SYNC_DONE"));
            }

        } else {

            com.jalrator.barolo.settings.model.AppSettingModel.prepareSync();
            SharedPreferences sharedPreferences = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
            // LAST_UPLOAD_SYNC is written before the network check, so it is updated even when the
            // device is offline and no sync runs.
            String uploadSyncDateString = CLOUD_DATE_FORMAT.format(new Date());

            sharedPreferences.edit().putString("LAST_UPLOAD_SYNC", uploadSyncDateString).apply();

            // SYNC_UPLOAD runs a full sync that uploads and then broadcasts SYNC. SYNC_SIGNIN only
            // pulls and broadcasts SYNC_DONE. When offline, neither broadcast is sent from this
            // branch.
            if (Util.isNetworkConnected(this)) {
                if (syncType.equals("SYNC_UPLOAD")) {
                    sync(false);
                } else if (syncType.equals("SYNC_SIGNIN")) {
                    sync(true);
                }
            } else {
                LogUtil.log();
            }
        }
    }

    /**
     * The caller must already have checked that a user is logged in. A paidLevel of 1 or 2 maps to
     * a paid type. Otherwise the trial lasts 30 days from trialStartDate: a trial started 12 days
     * ago gives 30 - 12 = 18, which is TRIAL, and one started 30 days ago gives 0, which is FREE.
     * A missing or unparseable trial date gives FREE.
     */
    private static Constants.ACCOUNT_TYPE getAccountType() {

        "play".equals("beta");
        int paidLevel = -1;

        if (ParseUser.getCurrentUser().has("paidLevel")) {
            paidLevel = ParseUser.getCurrentUser().getInt("paidLevel");
        }

        if (paidLevel == 1) {
            return Constants.ACCOUNT_TYPE.SINGLE_DEVICE;
        } else if (paidLevel == 2) {
            return Constants.ACCOUNT_TYPE.MULTI_DEVICE;
        } else {
            String trialStartDateString = ParseUser.getCurrentUser().getString("trialStartDate");
            Date trialStartDate;
            try {
                trialStartDate = CLOUD_DATE_FORMAT.parse(trialStartDateString);
                int diffInDays = 30 - Util.daysBetween(trialStartDate, new Date());
                if (diffInDays <= 0)
                    return Constants.ACCOUNT_TYPE.FREE;
            } catch (Exception e) {
                e.printStackTrace();
                return Constants.ACCOUNT_TYPE.FREE;
            }
        }
        return Constants.ACCOUNT_TYPE.TRIAL;
    }

    /**
     * This method is synchronized so that two runs cannot overlap. Each of the three dates read
     * below becomes null if it is absent or does not parse.
     */
    private synchronized void sync(boolean isLogin) {

        Date currentCloudUpdate = null;
        try {
            String currentCloudUpdateString = ParseUser.getCurrentUser().getString("lastCloudUpdateDate");
            currentCloudUpdate = CLOUD_DATE_FORMAT.parse(currentCloudUpdateString);
        } catch (Exception e) {
        }

        Date cloudRestoreDate = null;
        try {
            String restoreDateString = ParseUser.getCurrentUser().getString("lastRestoreDate");
            cloudRestoreDate = CLOUD_DATE_FORMAT.parse(restoreDateString);
        } catch (Exception e) {
        }

        String localUpdateDateString = getSharedPreferences("PREFS", MODE_PRIVATE)
                        .getString("lastCloudUpdateDate", null);
        Date localUpdateDate = null;
        try {
            localUpdateDate = CLOUD_DATE_FORMAT.parse(localUpdateDateString);
        } catch (Exception e) {
        }

        // If the cloud was restored after this device's last update, a LOCAL delete version is
        // recorded at the restore date.
        if (cloudRestoreDate != null && localUpdateDate != null) {
            if (cloudRestoreDate.after(localUpdateDate)) {
                try {
                    Util.updateDeleteVersion(this, cloudRestoreDate, Constants.DELETE_VERSION.LOCAL);
                    LogUtil.log();
                } catch (ParseException e) {
                    e.printStackTrace();
                    LogUtil.log();
                }
            }
        }

        // remoteDate is set only when the cloud changed after the local update, and the pull then
        // asks for changes since that local date. When there is no local date, the pull runs with
        // null. When the cloud is not newer, nothing is pulled and pendingIds stays null.
        Date remoteDate = null;
        if (localUpdateDate != null && currentCloudUpdate != null) {
            if (currentCloudUpdate.after(localUpdateDate)) {
                remoteDate = localUpdateDate;
            }
        }

        if (!isLogin) {
            sendBroadcast(new Intent("com.jalrator.barolo.action.SYNC_START"));
        }
        SyncResult syncResult = new SyncResult();
        new StringBuilder("Sync started@ ").append(new Date());
        LogUtil.log();
        new StringBuilder("Sync started@ RemoteDate").append(remoteDate == null ? " No date" : (Object) remoteDate);
        LogUtil.log();
        new StringBuilder("Sync started@ LocalDate").append(localUpdateDate == null ? " No date" : (Object) localUpdateDate);
        LogUtil.log();

        // These are the group, type and record ids returned after the pull, and they are handed to
        // the upload selectors below.
        PendingIds pendingIds = null;
        if (remoteDate != null || localUpdateDate == null) {
            pendingIds = new PendingIds();
            Util.pullCloudChanges(remoteDate, this);

            pendingIds.groupIds.addAll(Util.getUpdatedGroupIds(remoteDate));
            pendingIds.typeIds.addAll(Util.getUpdatedTypeIds(remoteDate));
            pendingIds.recordIds.addAll(Util.getUpdatedRecordIds(this, remoteDate));
        } else {
            LogUtil.log();
        }

        boolean saved = false;
        // Only non-login runs upload. They combine the pending objects with the groups, types and
        // records selected against localUpdateDate, and skip any list that comes back null.
        if (!isLogin) {
            List<ParseObject> registeredObjects = new ArrayList<>();
            registeredObjects.addAll(Util.getPendingObjects(this));

            List<Group> groups = Util.getGroupsToUpload(localUpdateDate, pendingIds != null ? pendingIds.groupIds : null);
            if (groups != null) {
                registeredObjects.addAll(groups);
            }

            List<Type> types = Util.getTypesToUpload(localUpdateDate, pendingIds != null ? pendingIds.typeIds : null);
            if (types != null) {
                registeredObjects.addAll(types);
            }

            List<Record> records = Util.getRecordsToUpload(this, localUpdateDate, pendingIds != null ? pendingIds.recordIds : null);
            if (records != null) {
                registeredObjects.addAll(records);
            }

            saved = saveInBatches(registeredObjects);
        } else {
            LogUtil.log();
        }

        if (!saved) {
            LogUtil.log();
        }

        // hasChanges is true only when a pull ran and reported at least one id. For example, 2
        // groups, 0 types and 1 record give 3, which is greater than 0.
        syncResult.hasChanges = pendingIds != null && (pendingIds.groupIds.size() + pendingIds.typeIds.size() + pendingIds.recordIds.size()) > 0;
        syncResult.saved = saved;

        Util.finishSync(this);

        // The last sync date moves forward only when saveInBatches succeeded. Login runs and empty
        // uploads leave saved false, so they do not change it.
        if (syncResult.saved) {
            Date now = new Date();
            Util.setLastSyncDate(now);
        }

        if (isLogin) {
            sendBroadcast(new Intent("com.jalrator.barolo.action.SYNC_DONE"));
        } else {
            Intent intent = new Intent("com.jalrator.barolo.action.SYNC");
            intent.putExtra("MUST_UPDATE", syncResult.hasChanges);
            sendBroadcast(intent);
        }
    }

    // Saves the objects to the cloud in batches of 350 and updates the local copies
    private static boolean saveInBatches(List<ParseObject> registeredObjects) {
        boolean saved = false;
        try {
            // An empty list returns false without opening Realm, so sync counts an upload with
            // nothing to send as not saved.
            if (registeredObjects.size() > 0) {
                // The loop runs count + 1 times. With 800 objects, count is 2 and the batches are
                // 0 to 350, 350 to 700 and 700 to 800.
                int count = registeredObjects.size() / 350;
                // One Realm instance serves all batches, and the finally block closes it even if a
                // batch throws.
                Realm realm = Realm.getDefaultInstance();
                try {
                    List<ParseObject> batchObjects;
                    for (int i = 0; i <= count; i++) {
                        batchObjects = registeredObjects.subList(i * 350,
                                Math.min(registeredObjects.size(), (i + 1) * 350));

                        // Each batch is saved to the cloud before its local copies are updated. An
                        // exception stops the loop and returns false, while earlier batches stay
                        // saved.
                        ParseObject.saveAll(batchObjects);
                        Util.updateLocalObjects(batchObjects, realm);
                    }
                } finally {
                    realm.close();
                }
                saved = true;
            }
        } catch (Exception e) {
            e.getMessage();
            LogUtil.log();
        }
        return saved;
    }

    /**
     * Holds the ids of each object kind that the pull reported as updated.
     */
    private final class PendingIds {
        List<Integer> recordIds;
        List<Integer> typeIds;
        List<Integer> groupIds;

        PendingIds() {
            recordIds = new ArrayList<>();
            typeIds = new ArrayList<>();
            groupIds = new ArrayList<>();
        }
    }

    /**
     * Holds the outcome of one sync run, which becomes the MUST_UPDATE extra and decides whether
     * the last sync date is advanced.
     */
    private final class SyncResult {
        boolean hasChanges;
        boolean saved;

        private SyncResult() {
            hasChanges = false;
            saved = false;
        }
    }
}
