/*
 * Gathers the user's types, groups and records into one JSON document and, for a file backup,
 * packs it with attachment and icon bytes into a single little-endian binary file. writeBackup
 * calls buildBackupJson first, which also stores the record, type and group counts in instance
 * fields that the file header then reads. Attachments come from prepareAttachments and icons from
 * prepareIcons, each wrapped in FileBackupWrap. Everything is then laid out in one ByteBuffer and
 * handed to writeBuffer.
 */
package com.jalrator.barolo.backup.msib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalAttachment;
import com.jalrator.barolo.localdb.model.LocalGroup;
import com.jalrator.barolo.localdb.model.LocalIcon;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.localdb.repo.LocalIconRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSIBBuilder {

  private static final String TAG = "MSIBBuilder";
  private static final SimpleDateFormat DATE_FORMAT =
      new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");

  private static MSIBBuilder instance;

  /**
   * Filled by buildBackupJson and read by writeBackup's header; they stay 0 until a JSON build
   * gets that far and keep the last build's values afterwards.
   */
  private int recordCount = 0;
  private int typeCount = 0;
  private int groupCount = 0;

  private Context context = BaroloApplication.getInstance().getApplicationContext();
  private SharedPreferences prefs = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);

  private LocalTypeRepo typeRepo = new LocalTypeRepo();
  private LocalRecordRepo recordRepo = new LocalRecordRepo();
  private LocalGroupRepo groupRepo = new LocalGroupRepo();
  private LocalIconRepo iconRepo = new LocalIconRepo();

  private MSIBBuilder() {
  }

  /**
   * Creates the instance on first call and returns that same object afterwards, so the counts
   * above are shared by every caller.
   */
  public static MSIBBuilder getInstance() {
    if (instance == null) {
      instance = new MSIBBuilder();
    }
    return instance;
  }

  /**
   * Create the .MSIB local backup
   */
  public final boolean writeBackup(File backupFile) throws Exception {
    // Passing false selects the remote-sync branch, so a backup file needs a non-empty
    // AES_REMOTE_PASSWORD in prefs; without it the build returns null and this throws.
    JSONObject db = buildBackupJson(false, null);
    if (db == null) {
      throw new Exception(context.getString(R.string.err_backup_db_json));
    }

    byte[] rawJson = Base64.encode(db.toString().getBytes(), 0);

    // compute file sizes; the header takes 48 bytes
    long totalFileSize = 48;
    long rawJsonLength = rawJson.length;
    totalFileSize += rawJsonLength;

    List<FileBackupWrap> listOfFiles = prepareAttachments();
    listOfFiles.addAll(prepareIcons());

    long fileBlockLength = 0;
    long fileLength;
    for (FileBackupWrap fbw : listOfFiles) {
      // an entry without data is not written below, so it takes no room either
      if (fbw.data == null) continue;
      // Example: a 10-byte name and 90 bytes of data give totalLength 100, plus 12 bytes for the
      // three ints, so the entry takes 112 bytes of the file block.
      fileLength = fbw.totalLength;
      // three int length fields precede each file entry
      fileLength += Integer.SIZE / 8 * 3;
      fileBlockLength += fileLength;
    }
    totalFileSize += fileBlockLength;

    // The buffer is sized exactly, so every put below must match what was counted above or put
    // throws BufferOverflowException.
    ByteBuffer buffer = ByteBuffer.allocate((int) totalFileSize);

    buffer.order(ByteOrder.LITTLE_ENDIAN);

    // Three longs (24 bytes), four ints (16 bytes) and the checksum long (8 bytes) make up the
    // 48-byte header. This first field counts only what follows the header: 1000 JSON bytes plus a
    // 112-byte file block give 1160 in total and 1112 here.
    long backupSize = totalFileSize - 48;
    // backup file size
    buffer.putLong(backupSize);

    // JSON block size
    buffer.putLong(rawJsonLength);

    // file block size
    buffer.putLong(fileBlockLength);

    // db version
    buffer.putInt(2);

    // number of records
    buffer.putInt(recordCount);

    // number of types
    buffer.putInt(typeCount);

    // number of groups
    buffer.putInt(groupCount);

    // checksum
    buffer.putLong(0);

    // write db block
    buffer.put(rawJson);

    // write file block
    byte[] data;
    byte[] name;
    for (FileBackupWrap wrap : listOfFiles) {
      data = wrap.data;
      name = wrap.name == null ? null : wrap.name.getBytes();
      // Each entry is written as name length, data length, their sum, then the name bytes and the
      // data bytes; a reader needs the two leading lengths to split the name from the data.
      if (data != null && name != null) {
        buffer.putInt(wrap.nameLength);
        buffer.putInt(wrap.dataLength);
        buffer.putInt(wrap.totalLength);
        buffer.put(name);
        buffer.put(data);
      }
    }

    return writeBuffer(buffer, backupFile);
  }

  /**
   * Write the nio bytebuffer to file
   */
  private static boolean writeBuffer(ByteBuffer buffer, File backupFile) {
    try {
      FileChannel c = new FileOutputStream(backupFile, false).getChannel();
      try {
        ((Buffer) buffer).flip();
        c.write(buffer);
      } finally {
        c.close();
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Read user icons and include them in the backup if necessary
   */
  public final List<FileBackupWrap> prepareIcons() {
    List<FileBackupWrap> listIcons = new ArrayList<>();
    List<LocalIcon> listOfUserIcons = LocalIconRepo.getAllIcons();
    for (LocalIcon icon : listOfUserIcons) {
      String iconPath = icon.getFilePath(context);
      // Icons failing Util.fileExists are left out entirely; an icon that fails to read is logged
      // and skipped, so one bad icon does not stop the backup.
      if (Util.fileExists(iconPath)) {
        FileBackupWrap wrap;
        try {
          wrap = new FileBackupWrap(icon.getFileName(), iconPath);
          listIcons.add(wrap);
        } catch (Exception e) {
          LogUtil.logVerbose("prepareIcons@FileBackupWrap: " + e.getMessage());
        }
      }
    }
    return listIcons;
  }

  /**
   * Read all attachments and include them in the backup if necessary
   */
  public final List<FileBackupWrap> prepareAttachments() {
    List<FileBackupWrap> listFiles = new ArrayList<>();
    List<LocalRecord> listOfModifiedRecords = LocalRecordRepo.getModifiedRecords(true);
    List<LocalAttachment> attachments;
    for (LocalRecord lcr : listOfModifiedRecords) {
      attachments = lcr.getAttachments();
      if (attachments != null && attachments.size() > 0) {
        FileBackupWrap wrap;
        for (LocalAttachment attach : attachments) {
          try {
            // A missing attachment file does not throw here: the wrap gets null data, and
            // writeBackup leaves it out of both the size count and the file block.
            wrap = new FileBackupWrap(attach.getAttachmentFileName(), attach.getFilePath(context));
            listFiles.add(wrap);
          } catch (Exception e) {
            LogUtil.logVerbose("prepareAttachments@FileBackupWrap: " + e.getMessage());
          }
        }
      }
    }
    return listFiles;
  }

  /**
   * Represent attachments for transfer and local storage
   */
  public class FileBackupWrap {
    String name = null;
    int nameLength = 0;
    int dataLength = 0;
    int totalLength = 0;
    byte[] data = null;
    public File file = null;

    /**
     * name must be non-null since its byte length is taken at once. Data is read only for an
     * existing regular file, so a missing file or a directory leaves data null and totalLength
     * equal to nameLength.
     */
    public FileBackupWrap(String name, String fileName) throws Exception {
      this.name = name;
      this.nameLength = name.getBytes().length;
      File f = new File(fileName);
      if (f.exists() && !f.isDirectory()) {
        file = f;
        data = Util.readFileBytes(fileName);
        if (data == null) {
          throw new Exception("Error reading attachment: " + name);
        }
        this.dataLength = data.length;
      }
      this.totalLength = nameLength + dataLength;
    }
  }

  /**
   * isLocal chooses what is embedded: the remote key when false, the crib plus the last restore
   * date when true. Each mode returns null when its secret is missing or empty, and any
   * JSONException also yields null.
   */
  public final JSONObject buildBackupJson(boolean isLocal, String syncDate) {
    String aesPassword = prefs.getString("AES_REMOTE_PASSWORD", null);
    String crib = Util.decryptCopyrightMarker();

    // it's a remote sync so we require the heuristics key
    if (!isLocal && (aesPassword == null || aesPassword.equals(""))) {
      return null;
    }

    // it's a local backup so we require the heuristics crib
    if (isLocal && crib.equals("")) {
      return null;
    }

    JSONObject db;

    try {
      db = new JSONObject();
      db.put("version", 3);

      // include heuristics key if it's a remote sync
      if (!isLocal) {
        db.put("userHeuristicsKey", aesPassword);
      } else {
        db.put("heuristicsCrib", crib);

        // include last restore date
        Date lastRestoreDate;
        // A failure while formatting the restore date is only logged, so the backup goes on
        // without that entry.
        lastRestoreDate = AppSettingModel.getLastRestoreDate();
        try {
          if (lastRestoreDate != null) {
            String restoreDateString = DATE_FORMAT.format(lastRestoreDate);
            db.put("lastRestoreDate", restoreDateString);
          }
        } catch (Exception e) {
          LogUtil.logVerbose(e.getMessage());
        }

      }

      if (ParseUser.getCurrentUser().getString("passwordHint") != null) {
        db.put("hint", ParseUser.getCurrentUser().getString("passwordHint"));
      }

      JSONArray typesList = buildTypesJson(isLocal);
      JSONArray groupsList = buildGroupsJson(isLocal);
      JSONArray recordsList = buildRecordsJson(isLocal);

      // Stored here so that writeBackup's header matches these arrays.
      this.typeCount = typesList.length();
      this.recordCount = recordsList.length();
      this.groupCount = groupsList.length();

      db.put("typesList", typesList);
      db.put("recordsList", recordsList);
      db.put("groupsList", groupsList);

      if (syncDate != null) {
        db.put("lastSyncDate", syncDate);
      }

    } catch (JSONException je) {
      je.printStackTrace();
      return null;
    }

    return db;
  }

  /**
   * Each group's toJson string is parsed back into an object and stored at consecutive indexes in
   * repository order. A string that fails to parse throws JSONException, which makes the whole
   * build return null.
   */
  private static JSONArray buildGroupsJson(boolean isLocal)
      throws JSONException {
    JSONObject groupJson;
    LocalGroup group;
    List<LocalGroup> groups = LocalGroupRepo.getGroups(!isLocal);
    JSONArray groupsUpload = new JSONArray();
    int i = 0;
    Iterator<LocalGroup> iterator = groups.iterator();
    while (iterator.hasNext()) {
      group = iterator.next();
      groupJson = new JSONObject(group.toJson());
      groupsUpload.put(i, groupJson);
      i++;
    }
    return groupsUpload;
  }

  /**
   * Follows the same pattern as groups, over the records the repository returns for the inverted
   * isLocal flag.
   */
  private static JSONArray buildRecordsJson(boolean isLocal)
      throws JSONException {
    JSONObject recordJson;
    LocalRecord record;
    List<LocalRecord> records = LocalRecordRepo.getModifiedRecords(!isLocal);
    JSONArray recordsUpload = new JSONArray();
    int i = 0;
    Iterator<LocalRecord> iterator = records.iterator();
    while (iterator.hasNext()) {
      record = iterator.next();
      recordJson = new JSONObject(record.toJson());
      recordsUpload.put(i, recordJson);
      i++;
    }
    return recordsUpload;
  }

  private static JSONArray buildTypesJson(boolean isLocal) throws JSONException {
    JSONObject typeJson;
    LocalType type;
    List<LocalType> types = LocalTypeRepo.getTypes(!isLocal);
    JSONArray typesUpload = new JSONArray();
    int i = 0;
    Iterator<LocalType> iterator = types.iterator();
    while (iterator.hasNext()) {
      type = iterator.next();
      typeJson = new JSONObject(type.toJson());
      typesUpload.put(i, typeJson);
      i++;
    }
    return typesUpload;
  }
}
