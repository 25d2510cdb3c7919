/*
 * Synchronizes the app's local database with a peer on the local network over a TCP socket, run as
 * a JobIntentService job. onHandleWork first checks the Parse user, the sync setting, the paid
 * status and Wi-Fi. It then opens a short connection only to read the peer's last modification
 * date, and skips the run when nothing changed since the last sync. Otherwise it reconnects, sends
 * a backup and the file names it refers to, and receives records, types, groups, icons and
 * attachments. After the final syncComplete message, that data is written to Realm in one
 * transaction. Every message is one JSON object ended by "\r\n". The socket, reader and writer
 * fields are shared by connect, closeConnection and the protocol steps.
 */
package com.jalrator.barolo.wifi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.JobIntentService;
import android.util.Base64;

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
import com.jalrator.barolo.settings.Constants.SYNC_SETTING;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.parse.ParseException;
import com.parse.ParseUser;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncService extends JobIntentService {
    private static final String TAG = SyncService.class.getSimpleName();

    /**
     * Parses the stored sync dates and the dates sent by the peer. Time fields are separated by
     * dots, and Z expects an RFC 822 offset such as +0100. Every caller catches parse failures and
     * treats the date as null.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");

    /**
     * Set by resolveErrorMessage while the sync response is processed. onHandleWork reads it after
     * a FAILED result to choose the text it broadcasts. Null makes it fall back to the generic
     * failure string.
     */
    private String errorMessage = "";
    /**
     * Copied from the SYNC_SIGNIN extra at the start of each job. It decides whether
     * notifySyncDone sends SYNC_DONE at all.
     */
    private boolean signingIn = false;

    /**
     * Filled from Util.getSyncIpAddress at each run. When it is still null, onHandleWork stops
     * before any network work.
     */
    private String serverAddress = null;
    private int port;
    /**
     * Replaced by each connect call and released by closeConnection. A full sync opens two
     * connections in turn, so these point to the second one after the probe.
     */
    private Socket socket = null;
    private BufferedReader reader = null;
    private PrintWriter writer = null;

    public SyncService() {
        super();

        LogUtil.logDebug("WiFi SyncService started!");
    }

    /**
     * Every call uses the same job ID. JobIntentService requires one constant ID per service
     * class, so queued intents run one after another on the same worker.
     */
    public static void enqueueSync(Context context, Intent intent) {
        enqueueWork(context, SyncService.class, 1988, intent);
    }

    /**
     * Returns false instead of throwing, so onHandleWork can reschedule and stop. The read timeout
     * is set only after the streams are created. Any later reader.read that blocks longer than the
     * limit throws an IOException out of readMessage.
     */
    private boolean connect() {
        try {
            socket = new Socket(serverAddress, port);

            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer = new PrintWriter(socket.getOutputStream());
            // 1000 * 30 = 30000 ms, which is 30 seconds per blocking read, not per whole message.
            socket.setSoTimeout(1000 * 30);

            return true;
        } catch (IOException e) {
            LogUtil.logDebug(e.getMessage());

            return false;
        }
    }

    /**
     * Closes each of reader, writer and socket that is non-null, and only logs failures. The
     * fields keep their references afterwards, so a repeated call just closes the same objects
     * again. onHandleWork does this on several paths.
     */
    private void closeConnection() {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                LogUtil.logVerbose(e.getMessage());
            }
        }

        if (writer != null) {
            writer.close();
        }

        if (socket != null) {
            try {
                LogUtil.logDebug("Socket closed!");
                socket.close();
            } catch (Exception e) {
                LogUtil.logVerbose(e.getMessage());
            }
        }
    }

    /**
     * Runs once per synced record after LocalRecordRepo.saveRecords, still inside the open Realm
     * transaction. For each record the favicon is first fetched, then restored.
     */
    private void updateRecords(List<Record> records) {
        for (Record record : records) {
            Util.fetchFavIcon(record, this);
            Util.restoreFavIcon(record, this);
        }
    }

    /**
     * A missing lastWifiSyncDate key yields a null string, and parsing it throws. The catch turns
     * that into null, which means "never synced". A null here makes the skip check in onHandleWork
     * fail, so a full sync runs.
     */
    private Date getLastSyncDate() {
        Date lastSyncDate;

        SharedPreferences sharedPreferences = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        String lastSyncDateStr = sharedPreferences.getString("lastWifiSyncDate", null);

        try {
            lastSyncDate = DATE_FORMAT.parse(lastSyncDateStr);
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());
            lastSyncDate = null;
        }

        return lastSyncDate;
    }

    /**
     * Same pattern as getLastSyncDate, but for wifiLastLocalChangeDate. A missing or unreadable
     * value returns null, which also forces a full sync.
     */
    private Date getLastLocalChangeDate() {
        Date lastChangeDate;

        SharedPreferences sharedPreferences = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        String lastChangeDateStr = sharedPreferences.getString("wifiLastLocalChangeDate", null);

        try {
            lastChangeDate = DATE_FORMAT.parse(lastChangeDateStr);
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());
            lastChangeDate = null;
        }

        return lastChangeDate;
    }

    /**
     * Uses the same SYNC action as finishSync. Receivers tell the two apart by the SYNC_ERR_MSG
     * extra.
     */
    private void broadcastError(String errorMessage) {
        Intent syncIntent = new Intent("com.jalrator.barolo.action.SYNC");
        syncIntent.putExtra("SYNC_ERR_MSG", errorMessage);
        sendBroadcast(syncIntent);
    }

    /**
     * MUST_UPDATE is added only when true, so receivers see either the extra or nothing. The SYNC
     * broadcast always precedes the optional SYNC_DONE sent by notifySyncDone.
     */
    private void finishSync(boolean mustUpdate) {
        Intent syncIntent = new Intent("com.jalrator.barolo.action.SYNC");

        if (mustUpdate) {
            syncIntent.putExtra("MUST_UPDATE", true);
        }

        sendBroadcast(syncIntent);
        notifySyncDone();
    }

    /**
     * Handles the single reply to requestSync. Error replies and a wrong message type give FAILED.
     * Otherwise the database part is parsed into result. Icon files are written to disk now, while
     * attachments stay as raw JSON until syncComplete. The files the peer reported missing are
     * sent back in one syncMissingItems message. SUCCESS means something arrived and PENDING means
     * nothing did. Both lead onHandleWork on to wait for syncComplete.
     */
    private int processSyncResponse(BufferedReader reader, PrintWriter writer, RemoteSyncResult result, Date lastSyncDate) {
        // Cleared so that a FAILED caused by a malformed reply, rather than a known error message,
        // falls back to the generic failure text.
        errorMessage = null;
        try {
            String message = readMessage(reader).toString();
            String errorMsg = resolveErrorMessage(message);

            if (errorMsg != null) {
                return SyncCode.FAILED;
            }

            JSONObject response = new JSONObject(message);
            if (!response.has("mSecureSyncMessage") || !response.getString("mSecureSyncMessage").equals("syncResponse")) {
                return SyncCode.FAILED;
            }

            // getJSONObject throws when databaseData is absent. The outer catch then returns
            // FAILED, even if the message type was correct.
            boolean mustUpdate = processServerData(response.getJSONObject("databaseData"), result, lastSyncDate);

            if (response.has("customIconsData")) {
                try {
                    JSONArray customIconsData = response.getJSONArray("customIconsData");
                    result.customIcons = saveIcons(customIconsData);
                    // Set whenever the array is non-empty, even if saveIcons skipped or failed on
                    // every entry.
                    if (customIconsData.length() > 0) {
                        mustUpdate = true;
                    }
                } catch (Exception e) {

                }
            }

            if (response.has("attachmentsData")) {
                try {
                    // Kept undecoded here. saveAttachments decodes and writes these files only
                    // after the final syncComplete message.
                    result.attachments = response.getJSONArray("attachmentsData");
                    if (result.attachments.length() > 0) {
                        mustUpdate = true;
                    }
                } catch (Exception e) {

                }
            }

            JSONArray customIcons = null;
            if (response.has("missingCustomIcons")) {
                try {
                    // Returns an empty array rather than null for an empty list. A present key
                    // therefore still triggers the reply at the end.
                    customIcons = buildMissingIcons(writer, response.getJSONArray("missingCustomIcons"));
                } catch (Exception e) {

                }
            }

            JSONArray attachments = null;
            if (response.has("missingAttachments")) {
                try {
                    attachments = buildMissingAttachments(writer, response.getJSONArray("missingAttachments"));
                } catch (Exception e) {

                }
            }

            LogUtil.logDebug("SyncService sendRequestMissingItems");

            // The reply is sent only when the peer asked for at least one kind of file. Passing
            // null to JSONObject.put removes the key, so an absent list is simply left out of the
            // message.
            if (customIcons != null || attachments != null) {
                try {
                    JSONObject requestMissingItemsResponse = new JSONObject();

                    requestMissingItemsResponse.put("mSecureSyncMessage", "syncMissingItems");
                    requestMissingItemsResponse.put("customIconsData", customIcons);
                    requestMissingItemsResponse.put("attachmentsData", attachments);

                    sendMessage(requestMissingItemsResponse.toString(), writer);
                } catch (Exception e) {
                    LogUtil.logVerbose(e.getMessage());
                }
            }

            // PENDING is not a failure. onHandleWork still reads the final message and saves the
            // sync date.
            if (mustUpdate) {
                return SyncCode.SUCCESS;
            } else {
                return SyncCode.PENDING;
            }
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());

            return SyncCode.FAILED;
        }
    }

    /**
     * Builds the base64 payload for each icon name the peer lacks. A name gets ".png" appended if
     * needed, so "star" becomes "star.png". Names with path parts and files absent from disk are
     * skipped. index counts only the included entries, so the array has no gaps. For example,
     * names ["a", "b.png"] with only b.png on disk give one entry at index 0. An exception on one
     * entry skips only that entry.
     */
    private JSONArray buildMissingIcons(PrintWriter writer, JSONArray missingIconNames) {
        LogUtil.logDebug("SyncService processServerMissingIcons");

        JSONArray customIcons = new JSONArray();
        // The writer argument is used only as this guard and is not written to. The caller sends
        // the result itself.
        if (writer == null || missingIconNames == null) {
            return customIcons;
        }

        int index = 0;
        for (int i = 0; i < missingIconNames.length(); i++) {
            try {
                String fileName = missingIconNames.getString(i);
                if (!fileName.endsWith(".png")) {
                    fileName = fileName.concat(".png");
                }

                if (!isPlainFileName(fileName)) {
                    continue;
                }

                JSONObject iconObject = new JSONObject();
                iconObject.put("iconFileName", fileName);

                // The object already holding the file name is dropped here. A requested icon that
                // does not exist locally is left out of the reply entirely.
                if (!Util.fileExists(CustomIcon.getFilePath(this, fileName))) {
                    continue;
                }

                iconObject.put("iconData", Base64.encodeToString(Util.readFileBytes(CustomIcon.getFilePath(this, fileName)), Base64.DEFAULT));

                customIcons.put(index, iconObject);
                index++;
            } catch (Exception e) {

            }
        }

        return customIcons;
    }

    /**
     * Mirrors buildMissingIcons for attachments. No extension is added, existence goes through
     * Util.attachmentExists, and the bytes come from Attachment.getAttachmentPath.
     */
    private JSONArray buildMissingAttachments(PrintWriter writer, JSONArray missingAttachmentNames) {
        LogUtil.logDebug("SyncService processServerMissingAttachments");

        JSONArray attachments = new JSONArray();
        if (writer == null || missingAttachmentNames == null) {
            return attachments;
        }

        int index = 0;
        for (int i = 0; i < missingAttachmentNames.length(); i++) {
            try {
                String fileName = missingAttachmentNames.getString(i);
                if (!isPlainFileName(fileName)) {
                    continue;
                }

                JSONObject attachmentObject = new JSONObject();
                attachmentObject.put("attachmentFileName", fileName); //add to missing attachment list

                if (!Util.attachmentExists(this, fileName)) {
                    continue;
                }

                attachmentObject.put("attachmentData", Base64.encodeToString(Util.readFileBytes(Attachment.getAttachmentPath(this, fileName)), Base64.DEFAULT));

                attachments.put(index, attachmentObject);
                index++;
            } catch (Exception e) {

            }
        }

        return attachments;
    }

    /**
     * Decodes each received attachment, writes its bytes with Util.saveFileBytes, and builds a
     * Parse Attachment owned by the current user. Entries with unsafe names are skipped, and
     * entries whose JSON or decoding fails are logged and skipped. A null array returns null, and
     * an empty one returns an empty list.
     */
    private static List<Attachment> saveAttachments(JSONArray attachmentsData) {
        LogUtil.logDebug("SyncService processServerAttachments");

        if (attachmentsData == null) {
            return null;
        }

        List<Attachment> savedAttachments = new ArrayList<>();
        for (int i = 0; i < attachmentsData.length(); i++) {
            try {
                JSONObject attachmentObject = attachmentsData.getJSONObject(i);

                String fileName = attachmentObject.getString("attachmentFileName");
                if (isPlainFileName(fileName)) {
                    String attachmentData = attachmentObject.getString("attachmentData");
                    byte[] data = Base64.decode(attachmentData.getBytes(), Base64.DEFAULT);

                    Util.saveFileBytes(data, fileName, false);

                    Attachment attachment = new Attachment();
                    attachment.put("attachmentFileName", fileName);
                    attachment.put("user", ParseUser.getCurrentUser());
                    savedAttachments.add(attachment);
                }
            } catch (Exception e) {
                LogUtil.logVerbose(e.getMessage());
            }
        }

        return savedAttachments;
    }

    /**
     * Same steps as saveAttachments, for custom icons; the file is saved with the flag set to
     * true. It returns CustomIcon objects that onHandleWork later stores through LocalIconRepo.
     */
    private static List<CustomIcon> saveIcons(JSONArray iconsData) {
        LogUtil.logDebug("SyncService processServerIcons");

        if (iconsData == null) {
            return null;
        }

        List<CustomIcon> parseCustomIcons = new ArrayList<CustomIcon>();
        for (int i = 0; i < iconsData.length(); i++) {
            try {
                JSONObject iconObj = iconsData.getJSONObject(i);

                String fileName = iconObj.getString("iconFileName");
                if (!isPlainFileName(fileName)) {
                    continue;
                }
                String iconData = iconObj.getString("iconData");
                byte[] data = Base64.decode(iconData.getBytes(), Base64.DEFAULT);
                Util.saveFileBytes(data, fileName, true);

                CustomIcon customIcon = new CustomIcon();

                customIcon.put("customIconFileName", fileName);
                customIcon.put("user", ParseUser.getCurrentUser());

                parseCustomIcons.add(customIcon);
            } catch (Exception e) {
                LogUtil.logVerbose(e.getMessage());
            }
        }

        return parseCustomIcons;
    }

    /**
     * Accepts only a bare name with no directory part. For example "../x" fails on '/', "a\\b"
     * fails on '\\', "." and ".." are rejected outright, and "icon.png" passes. Every name read
     * from or sent to the peer goes through this check.
     */
    private static boolean isPlainFileName(String fileName) {
        return fileName != null && !fileName.isEmpty() && !fileName.equals(".") && !fileName.equals("..")
                && fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0 && fileName.indexOf('\0') < 0;
    }

    /**
     * Reads lastRestoreDate when present and passes it, possibly null, to
     * Util.deleteIfRemotelyRestored together with the last sync date. RemoteDbProcess then parses
     * the payload. Each non-empty list of records, types or groups is copied into result, and the
     * return value says whether any was. Null data returns false before anything is deleted or
     * parsed.
     */
    private static boolean processServerData(JSONObject remoteDbData, RemoteSyncResult result, Date lastSyncDate) {
        LogUtil.logDebug("SyncService processServerData");

        boolean mustUpdate = false;

        if (remoteDbData == null) {
            return false;
        }

        Date lastRestoreDate = null;

        if (remoteDbData.has("lastRestoreDate")) {
            try {
                String lastRestoreDateStr = remoteDbData.getString("lastRestoreDate");
                lastRestoreDate = DATE_FORMAT.parse(lastRestoreDateStr);
            } catch (Exception e) {
                LogUtil.logDebug(e.getMessage());
            }
        }
        // Runs even when lastRestoreDate is null, either because it was absent or failed to parse.
        Util.deleteIfRemotelyRestored(lastRestoreDate, lastSyncDate);

        RemoteDbProcess remoteDb = new RemoteDbProcess();
        remoteDb.processResponse(remoteDbData);

        if (remoteDb.records.size() > 0) {
            result.records = remoteDb.records;
            mustUpdate = true;
        }

        if (remoteDb.types.size() > 0) {
            result.types = remoteDb.types;
            mustUpdate = true;
        }

        if (remoteDb.groups.size() > 0) {
            result.groups = remoteDb.groups;
            mustUpdate = true;
        }

        return mustUpdate;
    }

    /**
     * Sends one request line and reads one reply. It returns null on locked, unauthorized or busy
     * replies, on a wrong type or missing field, and on any parse or I/O failure. A null makes the
     * skip check in onHandleWork fail, so a full sync follows.
     */
    private static Date requestLastModificationDate(BufferedReader reader, PrintWriter writer) {
        LogUtil.logDebug("SyncService requestLastModificationDate");

        Date lastModifiedDate = null;
        try {
            String message = "{\"mSecureSyncMessage\":\"requestLastModificationDate\"}";
            sendMessage(message, writer);

            message = readMessage(reader).toString();

            if (isLocked(message) || isUnauthorized(message) || isDesktopBusy(message)) {
                return null;
            }

            JSONObject response = new JSONObject(message);
            if (!response.has("mSecureSyncMessage") || !response.getString("mSecureSyncMessage").equals("lastModificationDateResponse") ||
                    !response.has("lastModificationDate")) {
                return null;
            } else {
                lastModifiedDate = DATE_FORMAT.parse(response.getString("lastModificationDate"));
            }
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());
        }

        return lastModifiedDate;
    }

    /**
     * The first message after each connect must be a welcome carrying a version field. Known error
     * replies and invalid JSON return false, and onHandleWork then stops that run.
     */
    private static boolean processWelcome(BufferedReader reader) {
        LogUtil.logDebug("SyncService processWelcome");

        try {
            String message = readMessage(reader).toString();

            if (isLocked(message) || isUnauthorized(message) || isDesktopBusy(message)) {
                return false;
            }

            JSONObject welcome = new JSONObject(message);
            return welcome.has("mSecureSyncMessage") && welcome.has("version") && welcome.getString("mSecureSyncMessage").equals("welcome");
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());

            return false;
        }
    }

    // Reads characters up to and including the terminating "\r\n"
    private static StringBuilder readMessage(BufferedReader reader) throws IOException {
        char ch;
        int c;
        StringBuilder message = new StringBuilder();

        // Both trackers start as '.', so the loop reads at least once. It stops only after '\r'
        // directly followed by '\n'. A lone '\r' or '\n' inside the message is kept and reading
        // goes on.
        char prevPrevChar = '.', prevChar = '.';
        while (prevPrevChar != '\r' || prevChar != '\n') {
            c = reader.read();
            // End of stream before the terminator throws. A read past the socket timeout also
            // throws, and both reach the outer catch in onHandleWork.
            if (c == -1) {
                throw new IOException("End of stream");
            }
            ch = (char) c;
            message.append(ch);

            prevPrevChar = prevChar;
            prevChar = ch;
        }

        return message;
    }

    /**
     * Appends the "\r\n" terminator that readMessage waits for, then flushes so the line leaves
     * the PrintWriter buffer at once. JSONObject.toString escapes \r and \n inside strings, so a
     * serialized object never contains the terminator early.
     */
    private static void sendMessage(String message, PrintWriter writer) {
        for (char ch : message.toCharArray()) {
            writer.write(ch);
        }

        writer.write("\r\n");
        writer.flush();
    }

    /**
     * Builds a backup JSON through MSIBBuilder using the raw stored date string, which may be
     * null. It attaches the referenced file names and sends one syncPerformSync message with the
     * user's email. It returns false when no backup is built or JSON building fails. In that case
     * onHandleWork skips processSyncResponse and keeps PENDING.
     */
    private boolean requestSync(PrintWriter writer, String lastWifiSyncDate) {
        JSONObject backup = MSIBBuilder.getInstance().buildBackupJson(true, lastWifiSyncDate);
        if (backup == null) {
            return false;
        }

        FileNames fileNames = extractFileContentNames(backup);

        JSONObject dataJsonObject = new JSONObject();
        try {
            dataJsonObject.put("mSecureSyncMessage", "syncPerformSync");
            dataJsonObject.put("databaseData", backup);
            dataJsonObject.put("clientEmail", ParseUser.getCurrentUser().getEmail());

            // A list key is sent only when it has at least one name. An empty or null list is left
            // out.
            if (fileNames.attachmentFileNames != null && fileNames.attachmentFileNames.length() > 0) {
                dataJsonObject.put("attachments", fileNames.attachmentFileNames);
            }

            if (fileNames.iconFileNames != null && fileNames.iconFileNames.length() > 0) {
                dataJsonObject.put("customIcons", fileNames.iconFileNames);
            }

            sendMessage(dataJsonObject.toString(), writer);

            LogUtil.logDebug("SyncService requestSync");

            return true;
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());
        }

        return false;
    }

    /**
     * Scans the backup for files the peer may need. Icon names must start with "mc_" and contain a
     * dot, so "mc_7.png" counts while "mc_7" and "star.png" do not. Every attachmentFileName in
     * each record's attachments array is taken. A missing recordsList returns both fields as null.
     * Any later exception, such as a missing typesList, stops the scan but keeps the names already
     * gathered.
     */
    private FileNames extractFileContentNames(JSONObject jsonObject) {
        LogUtil.logDebug("SyncService extractFileContentNames");

        FileNames fileNames = new FileNames();

        JSONArray attachmentFileNames = new JSONArray();
        JSONArray iconFileNames = new JSONArray();
        if (jsonObject == null || !jsonObject.has("recordsList")) {
            return fileNames;
        }

        try {
            JSONArray recordList = jsonObject.getJSONArray("recordsList");
            int iconCount = 0;
            int attachmentCount = 0;
            for (int i = 0; i < recordList.length(); i++) {
                JSONObject recordJson = recordList.getJSONObject(i);

                if (recordJson.has("iconName")) {
                    String iconFileName = recordJson.getString("iconName");
                    if (iconFileName.startsWith("mc_") && iconFileName.contains(".")) {
                        iconFileNames.put(iconCount, iconFileName);
                        iconCount++;
                    }
                }

                if (recordJson.has("attachments")) {
                    JSONArray attachments = recordJson.getJSONArray("attachments");
                    if (attachments.length() > 0) {
                        for (int attachmentIndex = 0; attachmentIndex < attachments.length(); attachmentIndex++) {
                            JSONObject att = attachments.getJSONObject(attachmentIndex);

                            if (att.has("attachmentFileName")) {
                                String fileName = att.getString("attachmentFileName");
                                attachmentFileNames.put(attachmentCount, fileName);
                                attachmentCount++;
                            }
                        }
                    }
                }
            }

            JSONArray typesList = jsonObject.getJSONArray("typesList");
            for (int i = 0; i < typesList.length(); i++) {
                JSONObject typeJson = typesList.getJSONObject(i);

                if (typeJson.has("iconName")) {
                    String iconFileName = typeJson.getString("iconName");
                    if (iconFileName.startsWith("mc_") && iconFileName.contains(".")) {
                        iconFileNames.put(iconCount, iconFileName);
                        iconCount++;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());
        }

        fileNames.iconFileNames = iconFileNames;
        fileNames.attachmentFileNames = attachmentFileNames;

        return fileNames;
    }

    /**
     * Result holder for extractFileContentNames. Null fields mean the backup had no recordsList,
     * which is why requestSync checks both for null.
     */
    private final class FileNames {
        JSONArray iconFileNames;
        JSONArray attachmentFileNames;

        FileNames() {
            iconFileNames = null;
            attachmentFileNames = null;
        }
    }

    /**
     * Result codes of processSyncResponse. PENDING is also the starting value when no request
     * could be sent.
     */
    private final static class SyncCode {
        protected SyncCode() {
        }

        public static final int FAILED = 1;
        public static final int SUCCESS = 2;
        public static final int PENDING = 3;

        private static final int[] CODES = {FAILED, SUCCESS, PENDING};
    }

    /**
     * Each of these checks parses the whole message again and compares the message-type field with
     * one fixed value. Invalid JSON or a missing field gives false.
     */
    private static boolean isUnauthorized(String message) {
        try {
            JSONObject event = new JSONObject(message);
            return event.has("mSecureSyncMessage") && event.getString("mSecureSyncMessage").equals("unauthorized");
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());

            return false;
        }
    }

    private static boolean isIncorrectUser(String message) {
        try {
            JSONObject event = new JSONObject(message);
            return event.has("mSecureSyncMessage") && event.getString("mSecureSyncMessage").equals("incorrectUser");
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());

            return false;
        }
    }

    private static boolean isIncorrectAccountKey(String message) {
        try {
            JSONObject event = new JSONObject(message);
            return event.has("mSecureSyncMessage") && event.getString("mSecureSyncMessage").equals("incorrectAccountKey");
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());

            return false;
        }
    }

    private static boolean isDesktopBusy(String message) {
        try {
            JSONObject event = new JSONObject(message);
            return event.has("mSecureSyncMessage") && event.getString("mSecureSyncMessage").equals("desktopBusy");
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());

            return false;
        }
    }

    private static boolean isLocked(String message) {
        try {
            JSONObject event = new JSONObject(message);
            return event.has("mSecureSyncMessage") && event.getString("mSecureSyncMessage").equals("locked");
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());

            return false;
        }
    }

    /**
     * Checked only on the last message of a sync. Any other type sends onHandleWork to the else
     * branch, while a read error or timeout throws to the outer catch instead.
     */
    private static boolean isSyncComplete(String message) {
        try {
            JSONObject event = new JSONObject(message);
            return event.has("mSecureSyncMessage") && event.getString("mSecureSyncMessage").equals("syncComplete");
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());

            return false;
        }
    }

    /**
     * Tries the known error types in a fixed order: unauthorized, incorrectUser, locked,
     * incorrectAccountKey, desktopBusy. The first match picks its string resource. No match leaves
     * null. The result is stored in errorMessage and also returned.
     */
    private String resolveErrorMessage(final String message) {
        try {
            errorMessage = null;

            if (isUnauthorized(message)) {
                errorMessage = getString(R.string.wifi_err_msg_unauth);
            } else if (isIncorrectUser(message)) {
                errorMessage = getString(R.string.wifi_err_msg_email);
            } else if (isLocked(message)) {
                errorMessage = getString(R.string.wifi_err_msg_locked);
            } else if (isIncorrectAccountKey(message)) {
                errorMessage = getString(R.string.wifi_err_msg_badkey);
            } else if (isDesktopBusy(message)) {
                errorMessage = getString(R.string.wifi_err_msg_busy);
            }
        } catch (Exception e) {
            errorMessage = null;
        }

        return errorMessage;
    }

    /**
     * Sent only for jobs started with SYNC_SIGNIN. Every exit path of onHandleWork reaches this,
     * either directly or through finishSync, except the outer catch, which reaches it through
     * finishSync(false).
     */
    private void notifySyncDone() {
        if (signingIn) {
            Intent intent = new Intent("com.jalrator.barolo.action.SYNC_DONE");
            sendBroadcast(intent);
        }
    }

    /**
     * Each early return reschedules, cancels or just notifies, depending on why the run stopped.
     * Only a run that passes every check touches the network.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        signingIn = intent.getBooleanExtra("SYNC_SIGNIN", false);

        if (ParseUser.getCurrentUser() == null) {
            LogUtil.logDebug("CurrentUser is null");
            notifySyncDone();

            return;
        }

        // The locally stored setting. syncSetting may be replaced by the server's value after the
        // fetch below, and the two are compared later.
        SYNC_SETTING defaultSyncSetting = AppSettingModel.getSyncSetting();
        SYNC_SETTING syncSetting = defaultSyncSetting;
        boolean manualSync = intent.getBooleanExtra("MANUAL_SYNC", false);

        // In debug mode the run only reschedules itself and never connects.
        if (BaroloApplication.getInstance().debugMode) {
            Util.scheduleSync(SYNC_SETTING.WIFI_SYNC, false);
            notifySyncDone();

            return;
        }

        if (!Util.isWifiEnabled() || !Util.isWifiConnected()) {
            Util.scheduleSync(SYNC_SETTING.WIFI_SYNC, false);
            notifySyncDone();

            return;
        }

        // Only entries 0 and 3 are used below. Entry 3 is used when a connection or welcome fails,
        // and entry 0 when verifyRemotePassword fails.
        String[] errorMessages = getResources().getStringArray(R.array.SYNC_ERRORS);

        String username = ParseUser.getCurrentUser().getUsername();
        // Loaded before the fetch so that a re-login with the stored password is possible if the
        // session token turns out to be invalid.
        String password = Util.loadSecureValue();
        try {
            ParseUser.getCurrentUser().fetch();

            if (ParseUser.getCurrentUser().has("syncSetting")) {
                syncSetting = SYNC_SETTING.syncSettingFromValue(ParseUser.getCurrentUser().getInt("syncSetting"));
            }
        } catch (ParseException e) {
            // Only an invalid session with a stored password is recovered by logging in again. Any
            // other Parse error, or a missing password, is handled and ends the run. After a
            // successful re-login, syncSetting keeps the local value because the fetch did not
            // complete.
            if (e.getCode() != ParseException.INVALID_SESSION_TOKEN || password == null) {
                Util.handleParseError(this, e, SYNC_SETTING.WIFI_SYNC);
                notifySyncDone();

                return;
            }

            try {
                ParseUser.logIn(username, password);
            } catch (ParseException e1) {
                e1.printStackTrace();
                Util.handleParseError(this, e1, SYNC_SETTING.WIFI_SYNC);
                notifySyncDone();

                return;
            }
        }

        Constants.ACCOUNT_TYPE accountType = Util.getAccountType();

        if (AppSettingModel.getAccountType() != accountType) {
            AppSettingModel.setAccountType(accountType);
            Util.applyAccountType(accountType, this);
        }

        // A server-side change of setting is written back locally before deciding whether this run
        // continues.
        if (syncSetting != defaultSyncSetting) {
            CloudUser.setSyncSetting(syncSetting, true);
        }

        // Leaves when Wi-Fi sync is no longer the mode. The local database is reset only when the
        // previous local setting was cloud sync, judged by defaultSyncSetting and not by the new
        // value.
        if (syncSetting != SYNC_SETTING.WIFI_SYNC) {
            if (defaultSyncSetting == SYNC_SETTING.CLOUD_SYNC) {
                Util.resetLocalDb();
            }

            if (AppSettingModel.isAutomaticWifiSync()) {
                Util.cancelSync(SYNC_SETTING.WIFI_SYNC);
            }

            notifySyncDone();

            return;
        }

        // Unpaid accounts have automatic Wi-Fi sync switched off and every scheduled sync
        // cancelled.
        if (!Util.isPaidAccount()) {
            AppSettingModel.setAutomaticWifiSync(false);
            Util.cancelAllSyncs();
            notifySyncDone();

            return;
        }

        try {
            serverAddress = Util.getSyncIpAddress();
            port = Util.getSyncPort();
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());
        }

        // Covers both an unconfigured address and an exception thrown while reading it.
        if (serverAddress == null) {
            notifySyncDone();

            return;
        }

        // Sent only after every precondition has passed, just before the first connection attempt.
        Intent startIntent = new Intent("com.jalrator.barolo.action.SYNC_START");
        sendBroadcast(startIntent);

        // First connection: a short probe used only for the welcome, the password check and the
        // modification date. It is closed again before any data moves.
        if (!connect()) {
            Util.scheduleSync(SYNC_SETTING.WIFI_SYNC, false);
            broadcastError(errorMessages[3]);
            notifySyncDone();

            return;
        }

        Date lastSyncDate;
        Date lastServerModifiedDate;
        Date lastLocalChangeDate;

        try {
            if (!processWelcome(reader)) {
                Util.scheduleSync(SYNC_SETTING.WIFI_SYNC, false);
                broadcastError(errorMessages[3]);
                closeConnection();
                notifySyncDone();

                return;
            }

            // A failed check disables automatic Wi-Fi sync and cancels all syncs, not just the
            // next one.
            if (!Util.verifyRemotePassword()) {
                LogUtil.logDebug("Keys don't match");
                AppSettingModel.setAutomaticWifiSync(false);
                Util.cancelAllSyncs();
                broadcastError(errorMessages[0]);
                closeConnection();
                notifySyncDone();

                return;
            }

            lastServerModifiedDate = requestLastModificationDate(reader, writer);
            lastLocalChangeDate = getLastLocalChangeDate();
            lastSyncDate = getLastSyncDate();

            closeConnection();

            LogUtil.logDebug("lastServerModifiedDate " + lastServerModifiedDate);
            LogUtil.logDebug("lastLocalChangeDate " + lastLocalChangeDate);
            LogUtil.logDebug("lastSyncDate " + lastSyncDate);

            // Skips when all three dates are known, the run is not manual, and neither the local
            // change nor the server change is after the last sync. Example: last sync 10:00, local
            // change 9:50, server change 9:55 means skip. A server change at 10:05 means sync. Any
            // null date, or a manual request, forces a full sync.
            if (lastSyncDate != null && !manualSync && lastLocalChangeDate != null && !lastLocalChangeDate.after(lastSyncDate) &&
                    lastServerModifiedDate != null && !lastServerModifiedDate.after(lastSyncDate)) { //no changes to process
                finishSync(false);
                Util.scheduleSync(SYNC_SETTING.WIFI_SYNC, false);

                closeConnection();

                notifySyncDone();

                return;
            }

            // Second connection for the real exchange. The peer must send a fresh welcome on it
            // before the request is written.
            if (!connect()) {
                finishSync(false);
                Util.scheduleSync(SYNC_SETTING.WIFI_SYNC, false);

                closeConnection();

                notifySyncDone();

                return;
            }

            if (!processWelcome(reader)) {
                finishSync(false);
                Util.scheduleSync(SYNC_SETTING.WIFI_SYNC, false);

                closeConnection();

                notifySyncDone();

                return;
            }

            int syncResultCode = SyncCode.PENDING;
            // Passes the stored date string unparsed, not the Date read earlier.
            boolean syncRequested = requestSync(writer, getSharedPreferences("PREFS", MODE_PRIVATE).getString("lastWifiSyncDate", null));

            RemoteSyncResult result = new RemoteSyncResult();

            if (syncRequested) {
                syncResultCode = processSyncResponse(reader, writer, result, lastSyncDate);
            }

            // A failure broadcasts the resolved peer error if there is one, otherwise the generic
            // text. Nothing is written to Realm and the sync date is not saved.
            if (syncResultCode == SyncCode.FAILED) {
                broadcastError(this.errorMessage != null ? this.errorMessage : getString(R.string.wifi_sync_err_failed));
                Util.scheduleSync(SYNC_SETTING.WIFI_SYNC, false);

                closeConnection();

                notifySyncDone();

                return;
            }

            // Waits for the peer's closing message. Each read is bounded by the 30-second socket
            // timeout.
            String finalMessage = readMessage(reader).toString();
            boolean mustUpdate = false;

            if (isSyncComplete(finalMessage)) {
                // Icons, types, groups and records go into one Realm transaction. If any save
                // throws, commit is never reached and the finally block cancels the transaction,
                // so none of those rows stay. Attachment files are written to disk inside the same
                // block but are not part of the transaction.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                try {

                if (result.customIcons != null && result.customIcons.size() > 0) {
                    LocalIconRepo.saveAllIconsIn(realm, result.customIcons);
                    mustUpdate = true;
                }

                if (result.attachments != null && result.attachments.length() > 0) {
                    saveAttachments(result.attachments);
                    mustUpdate = true;
                }

                if (result.types != null && result.types.size() > 0) {
                    LocalTypeRepo.storeTypes(realm, result.types);
                    mustUpdate = true;
                }

                if (result.groups != null && result.groups.size() > 0) {
                    LocalGroupRepo.saveAllGroupsIn(realm, result.groups);
                    mustUpdate = true;
                }

                if (result.records != null && result.records.size() > 0) {
                    LocalRecordRepo.saveRecords(realm, result.records);
                    updateRecords(result.records);
                    mustUpdate = true;
                }

                realm.commitTransaction();
                } finally {
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    realm.close();
                }

                // MUST_UPDATE is reported only when the response carried data and at least one
                // list was actually saved.
                finishSync((syncResultCode == SyncCode.SUCCESS) && mustUpdate);

                // Reached only after syncComplete and a committed transaction. The failure paths
                // leave the previous date in place, so the next run does not skip.
                Util.saveLastWifiSyncDate();

                LogUtil.logDebug("Server sent complete message!");
            } else {
                // Reached when the final message is some other type. The sync date is not saved
                // and no data is stored.
                LogUtil.logDebug("Complete message timed out!");

                finishSync(false);
            }

            closeConnection();

            // A successful run reschedules itself here, like every other path that reaches the
            // network.
            Util.scheduleSync(SYNC_SETTING.WIFI_SYNC, false);
        } catch (Exception e) {
            LogUtil.logVerbose("Server on: " + serverAddress + " address is offline");
            LogUtil.logVerbose(e.getMessage());

            finishSync(false);

            Util.scheduleSync(SYNC_SETTING.WIFI_SYNC, false);

            closeConnection();
        }
    }
}
