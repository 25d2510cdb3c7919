/*
 * Runs one background Dropbox sync pass. onHandleWork checks sign-in, network, the server-side
 * sync setting and paid status, then compares the Dropbox data file's server-modified time, the
 * last local change time and the last sync time to choose between restoring, uploading, both or
 * nothing. A restore downloads the data file, Base64-decodes its JSON and checks that its
 * heuristics crib decrypts with the local key. It then parses the JSON with RemoteDbProcess and
 * stores types, groups, records and icons in one Realm transaction, downloading any icon and
 * attachment files that are needed. An upload writes a Base64 backup to the cache, overwrites it
 * under the user's object-id folder, and then pushes any attachments and icons that are not
 * already there. Progress is reported through SYNC, SYNC_START and SYNC_DONE broadcasts, and the
 * per-job syncSignIn flag decides whether SYNC_DONE is sent.
 */
package com.jalrator.barolo.dropbox;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.JobIntentService;
import android.util.Base64;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.backup.msib.MSIBBuilder;
import com.jalrator.barolo.backup.remote.RemoteDbProcess;
import com.jalrator.barolo.backup.remote.RemoteSyncResult;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.localdb.repo.LocalIconRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.records.model.cloud.CloudUser;
import com.jalrator.barolo.records.model.cloud.CustomIcon;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.parse.ParseException;
import com.parse.ParseUser;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * JobIntentService runs each enqueued intent on a background thread, one at a time, so
 * onHandleWork may block on network and database work.
 */
public class SyncService extends JobIntentService {
    private static final String LOG_TAG = "SyncService";
    /**
     * Created in the constructor. downloadFile uses them as download targets, and thumbnailsDir
     * holds encrypted thumbnails stored under the same name as their attachment.
     */
    private final File customIconsDir, attachmentsDir, thumbnailsDir;
    /**
     * Shared by every date parse in this class. Stored strings must match this exact pattern, with
     * dots between hour, minute and second and a numeric zone offset; otherwise parsing throws and
     * the date is treated as null.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");
    /**
     * Read from the SYNC_SIGNIN extra at the start of each job; SYNC_DONE is broadcast only while
     * it is true.
     */
    private boolean syncSignIn = false;

    /**
     * Creates the three download directories under the app files directory when they are missing;
     * a failed mkdirs is ignored here and shows up later as a failed download.
     */
    public SyncService() {
        LogUtil.logDebug("Dropbox SyncService started!");
        File filesDir = BaroloApplication.getInstance().getFilesDir();
        customIconsDir = new File(filesDir + "/mSecure5/custom_icons/");
        if (!customIconsDir.exists()) {
            customIconsDir.mkdirs();
        }
        attachmentsDir = new File(filesDir + "/mSecure5/attachments/");
        if (!attachmentsDir.exists()) {
            attachmentsDir.mkdirs();
        }
        thumbnailsDir = new File(filesDir + "/mSecure5/attachments_thumbnail/");
        if (!thumbnailsDir.exists()) {
            thumbnailsDir.mkdirs();
        }
    }

    /**
     * JobIntentService requires the same job id on every enqueue for the same class; onHandleWork
     * reads the SYNC_SIGNIN and MANUAL_SYNC extras of the intent passed here.
     */
    public static void startSync(Context context, Intent intent) {
        enqueueWork(context, SyncService.class, 1986, intent);
    }

    /**
     * Upload backup to Dropbox; false when the data file's upload failed
     */
    private boolean uploadBackup() {
        boolean uploadFailed = false;
        // The upload copy lives in the cache root, apart from the sync subfolder used by
        // downloadDataFile, so the two never overwrite each other.
        File appCacheDir = this.getCacheDir();
        File dataFile = new File(appCacheDir, "data.mssb");
        if (dataFile.exists()) {
            // Removes any leftover copy from an earlier run before the new backup is written.
            dataFile.delete();
        }
        final String jsonString = MSIBBuilder.getInstance().buildBackupJson(true, null).toString();
        // Base64.DEFAULT output contains line breaks; processDropboxData decodes with the same
        // flag.
        final String encodedString = Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT);
        final String success = Util.writeStringToFile(encodedString, dataFile) ? dataFile.getPath() : null;
        // dataFile becomes null when the write fails, which skips the upload block below.
        dataFile = success != null ? new File(success) : null;
        if (ParseUser.getCurrentUser() != null && dataFile != null) {

            final String fileName = dataFile.getName();
            // The path prefix is "/" followed by the user's object id; a width of 1 leaves the id
            // unchanged.
            final String userDir = String.format("/%1s", ParseUser.getCurrentUser().getObjectId());
            try {
                FileInputStream attachmentStream = new FileInputStream(dataFile);
                try {
                    // OVERWRITE replaces the previous data.mssb at the same path. Only an
                    // exception in this block sets uploadFailed.
                    DropboxClientFactory.getClient().files().uploadBuilder(userDir + "/" + fileName).withMode(WriteMode.OVERWRITE).uploadAndFinish(attachmentStream);
                } finally {
                    attachmentStream.close();
                }
            } catch (Exception e) {
                LogUtil.logVerbose(e.getMessage());
                uploadFailed = true;
            }
        }


        // Attachments and icons are pushed whatever the data upload's result was.
        final MSIBBuilder instance = MSIBBuilder.getInstance();
        uploadFiles(instance.prepareAttachments(), "attachment");
        uploadFiles(instance.prepareIcons(), "icon");
        // Broadcasts SYNC without MUST_UPDATE and re-arms the scheduled sync, so every caller of
        // uploadBackup reschedules through here.
        sendSyncResult(false);
        Util.scheduleSync(Constants.SYNC_SETTING.DROPBOX_SYNC, false);
        return !uploadFailed;
    }

    /**
     * Uploads each existing local file from the wraps that is not yet on Dropbox, putting it under
     * "/<id>/icons/" or "/<id>/attachments/" depending on fileType. A failure on one file is
     * logged and the loop moves on, and nothing is reported to the caller.
     */
    private static void uploadFiles(final List<MSIBBuilder.FileBackupWrap> fileWraps,
                                    final String fileType) {
        if (fileWraps == null || fileWraps.size() == 0 || fileType.equals("")) {
            return;
        }

        for (final MSIBBuilder.FileBackupWrap wrap : fileWraps) {

            final File file = wrap.file;
            if (file == null || file == null || !file.exists()) {
                continue;
            }
            if (ParseUser.getCurrentUser() != null) {
                final String userDir = String.format("/%1s", ParseUser.getCurrentUser().getObjectId());
                final String fileName = file.getName();

                // A remote file with the same name and type is never replaced, so only new files
                // are uploaded despite the OVERWRITE mode.
                FileMetadata parseFile = Dropbox.getInstance().findAttachmentFile(fileName, fileType);
                if (parseFile == null) {
                    FileInputStream attachmentStream = null;
                    try {
                        attachmentStream = new FileInputStream(file);
                        DropboxClientFactory.getClient().files().uploadBuilder(userDir + (fileType.equals("icon") ? "/icons/" : "/attachments/") + fileName).withMode(WriteMode.OVERWRITE)
                                .uploadAndFinish(attachmentStream);
                        LogUtil.logDebug(fileName);
                    } catch (Exception e) {
                        LogUtil.logVerbose(e.getMessage());
                    } finally {
                        if (attachmentStream != null) {
                            try {
                                attachmentStream.close();
                            } catch (IOException e) {
                                LogUtil.logVerbose(e.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A null metadata or a failed download still broadcasts SYNC without update and returns
     * normally, so the caller goes on to save the sync date. A SyncException from processing
     * propagates without any SYNC result broadcast, after the finally block has removed the
     * temporary file.
     */
    private void restoreFromDropbox(final FileMetadata metadata, final Date lastSyncDate) throws SyncException {
        if (metadata == null) {
            sendSyncResult(false);
            return;
        }

        boolean shouldUpdateUI = false;
        File dataFile = downloadDataFile(metadata);
        if (dataFile != null) {
            try {
                shouldUpdateUI = processDropboxData(dataFile, lastSyncDate);
            } finally {
                dataFile.delete();
            }
        }

        sendSyncResult(shouldUpdateUI);
    }

    /**
     * Downloads the data file into cache/.../sync/data.mssb. Returns null if the directory cannot
     * be created or the download throws, and in that case a partly written file may remain.
     */
    private static File downloadDataFile(final FileMetadata metadata) {
        final File externalDir = new File(BaroloApplication.getInstance().getCacheDir() + "/mSecure5/sync/");
        if (!externalDir.exists() && !externalDir.mkdirs()) {
            return null;
        }
        final File dataFile = new File(externalDir, "data.mssb");
        try {
            OutputStream os = new FileOutputStream(dataFile);
            try {
                // Downloading by the lower-cased path together with the revision pins the content
                // to the version that was found when the sync started.
                DropboxClientFactory.getClient().files().download(metadata.getPathLower(), metadata.getRev()).download(os);
            } finally {
                os.close();
            }
            return dataFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks the file up remotely by name and type, then saves it into the icon or attachment
     * directory. For attachments it also writes an encrypted thumbnail. Returns true once the main
     * download succeeds, even if the thumbnail step fails.
     */
    private boolean downloadFile(String fileName, String fileType) {
        if (fileName == null || fileName.equals(""))
            return false;


        FileMetadata attachment = Dropbox.getInstance().findAttachmentFile(fileName, fileType);
        if (attachment == null)
            return false;

        final boolean isCustomIcon = fileType.equals("icon");
        final File parent = isCustomIcon ? customIconsDir : attachmentsDir;
        final File file = new File(parent, fileName);
        // Rejects names that resolve outside the target directory, for example "../x".
        if (!isWithinDirectory(parent, file)) {
            return false;
        }

        OutputStream output = null;
        try {
            output = new FileOutputStream(file);

            DropboxClientFactory.getClient().files().download(attachment.getPathLower(), attachment.getRev()).download(output);

            if (!isCustomIcon && !file.getName().equals("")) {
                //write the thumbnail for the downloaded attachment
                final byte[] data = Util.encryptThumbnailFile(file, Util.getHeuristicsPrefix(this));
                if (data != null) {
                    OutputStream thumbOut = null;
                    try {
                        final File thumb = new File(thumbnailsDir, file.getName());
                        thumbOut = new FileOutputStream(thumb);
                        thumbOut.write(data);
                        thumbOut.close();
                        // The later close in finally has no effect on a FileOutputStream that is
                        // already closed.
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (thumbOut != null) {
                            try {
                                thumbOut.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Reached for icons, or for attachments when no thumbnail data was produced or the
            // thumbnail write threw.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator keeps a sibling
     * folder such as "attachments2" from passing the prefix test for "attachments". For example,
     * attachments/../secret becomes .../secret, which fails the test, so the method returns false.
     */
    private static boolean isWithinDirectory(final File dir, final File file) {
        try {
            final String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. A missing string or one in another format makes parse throw, and the
     * null result makes onHandleWork treat the account as never synced.
     */
    private Date getLastSyncDate() {
        final String dateString = getSharedPreferences("PREFS",
                0).getString("LAST_DROPBOX_SYNC_DATE", null);
        Date date = null;
        try {
            date = DATE_FORMAT.parse(dateString);
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());
        }

        return date;
    }

    /**
     * A null result means no recorded local change, so neither the skip check nor the upload after
     * a restore is triggered by local edits.
     */
    private Date getLastLocalChangeDate() {
        final String dateString = getSharedPreferences("PREFS", 0).getString("dropboxLastLocalChangeDate", null);
        Date date = null;
        try {
            date = DATE_FORMAT.parse(dateString);
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());
        }
        return date;
    }

    /**
     * Decodes the file as Base64 JSON, checks the key, then stores the parsed content. Returns
     * true when any records, types or groups arrived. Every failure comes out as a SyncException.
     */
    private boolean processDropboxData(final File dataFile, final Date lastSyncDate) throws SyncException {
        final byte[] data = Util.readFileContents(dataFile);

        boolean shouldUpdateUI = false;
        try {
            final JSONObject jsonObject = new JSONObject(new String(Base64.decode(data, Base64.DEFAULT)));
            Date lastRestoreFromRemoteDate = null;
            if (jsonObject.has("lastRestoreDate")) {
                try {
                    String lastRestoreDateString = jsonObject.getString("lastRestoreDate");
                    // A missing or unparsable lastRestoreDate leaves the date null rather than
                    // failing the sync.
                    lastRestoreFromRemoteDate = DATE_FORMAT.parse(lastRestoreDateString);
                } catch (Exception e) {
                    LogUtil.logDebug(e.getMessage());
                }
            }
            // Called with possibly null dates, before the key check below.
            Util.deleteIfRemotelyRestored(lastRestoreFromRemoteDate, lastSyncDate);
            RemoteSyncResult result = new RemoteSyncResult();
            LogUtil.logDebug("SyncService processDropboxData");
            if (jsonObject.has("heuristicsCrib")) {
                // The crib is decrypted with the local heuristics prefix. Only when the result
                // equals the marker does the remote data count as encrypted with the current
                // account key.
                final String localHeuristics = Util.getHeuristicsPrefix(this), cryptedHeuristics;
                try {
                    cryptedHeuristics = jsonObject.getString("heuristicsCrib");
                } catch (Exception e) {
                    e.printStackTrace();
                    // A crib that cannot be read is reported the same way as a missing one.
                    throw new SyncException("No heuristics found");
                }
                if (cryptedHeuristics != null && localHeuristics != null) {
                    String decryptedHeuristics = new String(AES256Native.decrypt(cryptedHeuristics.getBytes(), localHeuristics));
                    if (!decryptedHeuristics.equals("") && decryptedHeuristics.equals(Util.COPYRIGHT_MARKER)) {
                        // Only non-empty lists are copied into result, so saveSyncResult sees null
                        // for categories that had nothing.
                        RemoteDbProcess processor = new RemoteDbProcess();
                        processor.processResponse(jsonObject);

                        if (processor.records.size() > 0) {
                            shouldUpdateUI = true;
                            result.records = processor.records;
                        }

                        if (processor.types.size() > 0) {
                            shouldUpdateUI = true;
                            result.types = processor.types;
                        }

                        if (processor.groups.size() > 0) {
                            shouldUpdateUI = true;
                            result.groups = processor.groups;
                        }

                        // Local storage is written only after the key check has passed.
                        saveSyncResult(result);
                    } else {
                        throw new SyncException("Old key, can't decrypt");
                    }
                } else {
                    throw new SyncException("No account key");
                }
            } else {
                throw new SyncException("No heuristics found");
            }
        } catch (SyncException e) {
            throw e;
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new SyncException(e1.getMessage());
        }
        return shouldUpdateUI;
    }

    /**
     * Writes everything in one Realm transaction, in this order: types (collecting their icons),
     * groups, records (collecting their icons), then icons. A RuntimeException cancels the
     * transaction and is rethrown, and the Realm instance is closed in every case.
     */
    private void saveSyncResult(final RemoteSyncResult response) {
        final Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {

        final List<CustomIcon> icons = new ArrayList<>();
        if (response.types != null && response.types.size() > 0) {
            for (final Type type : response.types) {
                final List<CustomIcon> typeIcons = new ArrayList<>();
                if (type.has("iconName")) {
                    final String iconName = type.getIconName();
                    // Only names that start with "mc_" and contain a dot count as custom icon
                    // files. For example "mc_a.png" is downloaded, while a name without the prefix
                    // is skipped for types. An icon entry is created only when the download
                    // succeeds.
                    if (!iconName.equals("") && iconName.startsWith("mc_") && iconName.contains(".")) {
                        if (downloadFile(iconName, "icon")) {
                            final CustomIcon icon = new CustomIcon();
                            icon.put("user", ParseUser.getCurrentUser());
                            icon.put("customIconFileName", iconName);
                            typeIcons.add(icon);
                        }
                    }
                }
                icons.addAll(typeIcons);
            }
            final LocalTypeRepo typeRepo = new LocalTypeRepo();
            // Types are stored even when some of their icon downloads failed.
            typeRepo.storeTypes(realm, response.types);
        }

        if (response.groups != null && response.groups.size() > 0) {
            final LocalGroupRepo groupRepo = new LocalGroupRepo();
            groupRepo.saveAllGroupsIn(realm, response.groups);
        }

        if (response.records != null && response.records.size() > 0) {
            for (final Record record : response.records) {
                icons.addAll(collectRecordIcons(record));
            }

            LocalRecordRepo recordRepo = new LocalRecordRepo();
            recordRepo.saveRecords(realm, response.records);
        }

        if (icons.size() > 0) {
            // Icons from types and from records go into a single save.
            LocalIconRepo.saveAllIconsIn(realm, icons);
        }

        realm.commitTransaction();
        } catch (RuntimeException e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            throw e;
        } finally {
            realm.close();
        }
    }


    /**
     * Downloads attachments that are missing locally, where the download result is ignored and any
     * error in the attachment list is only printed. Custom icons follow the same "mc_" rule as in
     * saveSyncResult, and any other non-empty icon name triggers a favicon fetch and restore
     * instead.
     */
    private List<CustomIcon> collectRecordIcons(final Record record) {
        final List<CustomIcon> icons = new ArrayList<>();

        if (record == null)
            return icons;

        if (record.has("attachments")) {
            try {
                List<Attachment> attachments = record.getList("attachments");
                for (final Attachment attachment : attachments) {
                    if (!Util.fileExists(attachment.getAttachmentPath(this))) {
                        downloadFile(attachment.getAttachmentFileName(), "attachment");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (record.has("iconName")) {
            final String iconName = record.getIconName();
            if (!iconName.equals("")) {
                if (iconName.startsWith("mc_") && iconName.contains(".")) {
                    if (downloadFile(iconName, "icon")) {
                        final CustomIcon icon = new CustomIcon();
                        icon.put("user", ParseUser.getCurrentUser());
                        icon.put("customIconFileName", iconName);
                        icons.add(icon);
                    }
                } else {
                    //trigger fav icon fetch
                    Util.fetchFavIcon(record, this);
                    Util.restoreFavIcon(record, this);
                }
            }
        }
        return icons;
    }

    /**
     * Shares the SYNC action with sendSyncResult; receivers tell them apart by the SYNC_ERR_MSG
     * extra.
     */
    private void sendSyncError(String msg) {
        final Intent broadcast = new Intent("com.jalrator.barolo.action.SYNC");
        broadcast.putExtra("SYNC_ERR_MSG", msg);
        sendBroadcast(broadcast);
    }

    private void sendSyncResult(final boolean shouldUpdateUI) {
        final Intent broadcast = new Intent("com.jalrator.barolo.action.SYNC");
        if (shouldUpdateUI) {
            // MUST_UPDATE is only ever set to true; its absence means nothing needs refreshing.
            broadcast.putExtra("MUST_UPDATE", true);
        }
        sendBroadcast(broadcast);
    }

    private void sendSyncDone() {
        if (syncSignIn) {
            final Intent broadcast = new Intent("com.jalrator.barolo.action.SYNC_DONE");
            sendBroadcast(broadcast);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Set before any early return so that every later sendSyncDone in this job uses this
        // intent's value.
        syncSignIn = intent.getBooleanExtra("SYNC_SIGNIN", false);

        if (ParseUser.getCurrentUser() == null) {
            LogUtil.logDebug("CurrentUser is null");
            sendSyncDone();
            return;
        }

        // Captured before the server fetch so that a change made on another device can be
        // detected.
        final Constants.SYNC_SETTING oldSetting = AppSettingModel.getSyncSetting();
        // MANUAL_SYNC only bypasses the "nothing changed" shortcut below.
        boolean ignoreSchedule = intent.getBooleanExtra("MANUAL_SYNC", false);

        //for debugging only
        if (BaroloApplication.getInstance().debugMode) {
            // In debug mode the sync is only rescheduled and nothing is transferred.
            Util.scheduleSync(Constants.SYNC_SETTING.DROPBOX_SYNC, false);
            sendSyncDone();
            return;
        }

        if (!Util.isNetworkConnected(this)) {
            Util.scheduleSync(Constants.SYNC_SETTING.DROPBOX_SYNC, false);
            sendSyncDone();
            return;
        }

        final String[] errors = getResources().getStringArray(R.array.SYNC_ERRORS);

        Constants.SYNC_SETTING newSetting = oldSetting;
        // The saved password is used only to log in again after an invalid session token.
        final String username = ParseUser.getCurrentUser().getUsername(), password = Util.loadSecureValue();

        try {
            // Refreshes the user from the server to read the latest syncSetting. After a
            // successful re-login the job continues with newSetting still equal to oldSetting.
            ParseUser.getCurrentUser().fetch();
            if (ParseUser.getCurrentUser().has("syncSetting")) {
                newSetting =
                        Constants.SYNC_SETTING.syncSettingFromValue(ParseUser.getCurrentUser().getInt("syncSetting"));
            }
        } catch (ParseException e) {
            if (e.getCode() == ParseException.INVALID_SESSION_TOKEN && password != null) {
                try {
                    ParseUser.logIn(username, password);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                    Util.handleParseError(this, e, Constants.SYNC_SETTING.DROPBOX_SYNC);
                    sendSyncDone();
                    return;
                }
            } else {
                Util.handleParseError(this, e, Constants.SYNC_SETTING.DROPBOX_SYNC);
                sendSyncDone();
                return;
            }
        }

        Constants.ACCOUNT_TYPE newAccountType = Util.getAccountType();
        // Applies the account type from Util.getAccountType when it differs from the stored one.
        if (AppSettingModel.getAccountType() != newAccountType) {
            BaroloApplication.getInstance().appSettings.setAccountType(newAccountType);
            Util.applyAccountType(newAccountType, this);
        }

        if (newSetting != oldSetting) {
            // Persists the setting read from the server when it differs from the local one.
            CloudUser.setSyncSetting(newSetting, true);
        }

        // Any setting other than Dropbox ends the job. A switch away from cloud sync also resets
        // the local database, and automatic Dropbox sync is cancelled if it was on.
        if (newSetting != Constants.SYNC_SETTING.DROPBOX_SYNC) {
            if (oldSetting == Constants.SYNC_SETTING.CLOUD_SYNC) {
                Util.resetLocalDb();
            }
            if (BaroloApplication.getInstance().appSettings.isAutomaticDropboxSync())
                Util.cancelSync(Constants.SYNC_SETTING.DROPBOX_SYNC);
            sendSyncDone();
            return;
        }

        //sync setting is Dropbox

        if (!Util.isPaidAccount()) {
            //not a paid account, turn automatic Dropbox sync off
            BaroloApplication.getInstance().appSettings.setAutomaticDropboxSync(false);
            Util.cancelAllSyncs();
            sendSyncDone();
            return;
        }

        // Without a stored token the client is not re-initialised, and the job stops if no client
        // exists.
        final String accessToken = Dropbox.getInstance().getAccessToken();
        if (accessToken != null) {
            DropboxClientFactory.init(accessToken);
        }
        if (DropboxClientFactory.getClient() == null) {
            sendSyncDone();
            return;
        }
        Dropbox.getInstance();
        final FileMetadata syncFile = Dropbox.findSyncFile();
        // Null when there is no sync file yet, which leads to a first upload below.
        Date lastDropboxModifiedDate = syncFile == null ? null : syncFile.getServerModified();
        Date lastLocalChangeDate = getLastLocalChangeDate();

        final Date lastSyncDate = getLastSyncDate();

        LogUtil.logDebug("lastDropboxModifiedDate " + lastDropboxModifiedDate);
        LogUtil.logDebug("lastLocalChangeDate " + lastLocalChangeDate);
        LogUtil.logDebug("lastSyncDate " + lastSyncDate);


        // Skips the work only when all three dates are known, the sync is not manual, and neither
        // local nor remote data changed after the last sync. For example, if the last sync was at
        // T, the local change at T-1 and the Dropbox change at T-2, the job skips. If any of the
        // dates is null, it proceeds.
        if (lastSyncDate != null && !ignoreSchedule && lastLocalChangeDate != null && !lastLocalChangeDate.after(lastSyncDate) && lastDropboxModifiedDate != null && !lastDropboxModifiedDate.after(lastSyncDate)) {
            sendSyncResult(false);
            Util.scheduleSync(Constants.SYNC_SETTING.DROPBOX_SYNC, false);
            sendSyncDone();
            return;
        }

        // SYNC_START is sent only once real work is about to begin.
        sendBroadcast(new Intent("com.jalrator.barolo.action.SYNC_START"));
        // A key mismatch turns off automatic Dropbox sync, cancels all syncs and reports
        // errors[0].
        if (!Util.verifyRemotePassword()) {
            LogUtil.logDebug("Keys don't match");
            BaroloApplication.getInstance().appSettings.setAutomaticDropboxSync(false);
            Util.cancelAllSyncs();
            sendSyncError(errors[0]);
            sendSyncDone();
            return;
        }


        if (lastDropboxModifiedDate == null) {
            // First upload. The sync date is saved only when the data file upload succeeded, and
            // uploadBackup reschedules by itself.
            if (uploadBackup()) Util.saveLastDropboxSyncDate();
            sendSyncDone();
        } else {
            boolean restored = false;
            // Never synced, so everything is restored without a last sync date. The date is saved
            // only if no SyncException occurs, and no upload follows in this branch even if there
            // are local changes.
            if (lastSyncDate == null) {
                try {
                    restoreFromDropbox(syncFile, null);
                    Util.saveLastDropboxSyncDate();
                } catch (SyncException e) {
                    sendSyncError(errors[2]);
                    LogUtil.logDebug(e.getMessage());
                }

                Util.scheduleSync(Constants.SYNC_SETTING.DROPBOX_SYNC, false);
                sendSyncDone();
                return;
            } else if (lastDropboxModifiedDate.after(lastSyncDate)) {
                try {
                    restoreFromDropbox(syncFile, lastSyncDate);
                    restored = true;
                } catch (SyncException e) {
                    LogUtil.logDebug(e.getMessage());
                    Util.scheduleSync(Constants.SYNC_SETTING.DROPBOX_SYNC, false);

                    sendSyncError(errors[2]);
                    sendSyncDone();
                    return;
                }
            }

            // Local data is also newer, so upload after any restore. The sync date is then saved
            // only if the upload succeeds, even when a restore already happened.
            if (lastLocalChangeDate != null && lastLocalChangeDate.after(lastSyncDate)) {
                if (uploadBackup()) Util.saveLastDropboxSyncDate();
                sendSyncDone();
                return;
            }

            // Neither side needed an upload, so the date is saved only when a restore took place.
            if (restored) Util.saveLastDropboxSyncDate();
            Util.scheduleSync(Constants.SYNC_SETTING.DROPBOX_SYNC, false);
            sendSyncResult(false);
            sendSyncDone();
        }
    }

    /**
     * Carries the failure reason as its message. onHandleWork logs it and reports errors[2] to the
     * user.
     */
    private final class SyncException extends java.lang.Exception {
        SyncException(String errorMsg) {
            super(errorMsg);
        }
    }
}
