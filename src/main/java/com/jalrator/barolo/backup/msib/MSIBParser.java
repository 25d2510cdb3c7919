/*
 * Restores a backup file into lists of records, types and groups, and delivers the outcome to a
 * registered callback. Callers get the shared single instance, set the source file, password and
 * callback through chained setters, and then call restore. restore reads the whole file, checks
 * three little-endian header lengths, Base64-decodes the first part into JSON and recovers a key
 * from the stored heuristics key. Attachments are read from the second part, and each JSON list is
 * parsed item by item, with bad items logged and dropped. When the recovered key differs from the
 * app's own, record data is re-encrypted with the app's key before the lists are upgraded and
 * returned.
 */
package com.jalrator.barolo.backup.msib;

import android.util.Base64;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.backup.Parser;
import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSIBParser extends Parser {

    private static final String TAG = "MSIBParser";

    /**
     * Created lazily by getInstance and never cleared, so the source file, password and callback
     * set on it carry over between restores.
     */
    private static MSIBParser instance = null;

    /*
     * Records, Types, Groups keys
     */
    private final String recordsListKey = "recordsList";
    private final String typesListKey = "typesList";
    private final String groupsListKey = "groupsList";

    private MSIBParser() {}

    /**
     * Returns the shared instance so calls can be chained. restore reports every handled outcome
     * through this listener, so it must be set before restore runs.
     */
    public final MSIBParser setResultCallback(ResultReady result) {
        resultListener = result;

        return instance;
    }

    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static MSIBParser getInstance() {

        if (instance == null)
            instance = new MSIBParser();

        return instance;
    }

    /**
     * Set source file and return instance.
     * @param file File to use as source.
     * @return Instance of the parser.
     */
    public final MSIBParser setSourceFile(File file) {
        backupFile = file;

        return instance;
    }

    /**
     * The value is kept in backupPassword and used to decrypt userHeuristicsKey. restore reports
     * "Wrong password!" while it is null.
     */
    public final MSIBParser setPassword(String pass) {
        backupPassword = pass;

        return instance;
    }

    /**
     * Reads the heuristics key stored in the backup header.
     * @return The stored key, or null if it can't be read.
     */
    public final String readHeuristic() {

        try {
            // The whole file is loaded into memory at once. The count returned by read is checked
            // against the header below.
            byte[] bytes = new byte[(int) backupFile.length()];

            // The stream is closed in finally even if read throws.
            FileInputStream fis = new FileInputStream(backupFile);
            int size;
            try {
                size = fis.read(bytes);
            } finally {
                fis.close();
            }

            ByteBuffer data = ByteBuffer.wrap(bytes);
            // All header integers are read as little-endian.
            data.order(ByteOrder.LITTLE_ENDIAN);

            // get size
            int filesizeInFile = data.getInt(0x0);

            // get the first part's length
            int msibHeaderSize = data.getInt(0x8);

            // get the second part's length
            int otherHeaderSize = data.getInt(0x10);

            // Worked example: with a first part of 100 bytes and a second part of 50, the value at
            // offset 0 must be 150 and the read must return 0x30 + 150 = 198 bytes. Anything else
            // yields null.
            if (!(size == 0x30 + msibHeaderSize + otherHeaderSize && filesizeInFile == msibHeaderSize + otherHeaderSize)) {
                return null;
            }

            byte[] userInfoJson = new byte[msibHeaderSize];
            // The first part starts right after the fixed 0x30-byte header.
            System.arraycopy(bytes, 0x30, userInfoJson, 0, msibHeaderSize);

            String res = new String(Base64.decode(userInfoJson, Base64.DEFAULT));
            if (res.length() == 0) {
                return null;
            }

            JSONObject userInfo = new JSONObject(res);

            // getString throws if the key is absent, and the catch below turns that, like any
            // other failure, into null.
            return userInfo.getString("userHeuristicsKey");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Needs setSourceFile, setPassword and setResultCallback first. Success and the handled
     * failures are all delivered through resultListener rather than returned.
     */
    public final void restore() {
        if (backupFile == null) {
            resultListener.onResultReady(null, new MSIBParserException("Source file doesn't exist!"));

            return;
        }

        if (backupPassword == null) {
            resultListener.onResultReady(null, new MSIBParserException("Wrong password!"));

            return;
        }

        BackupRestoreResult restoreRes = new BackupRestoreResult();

        FileInputStream fis = null;

        try {

            byte[] bytes = new byte[(int) backupFile.length()];

            fis = new FileInputStream(backupFile);
            // A short read gives a smaller size, which fails the size check below.
            int size = fis.read(bytes);

            ByteBuffer data = ByteBuffer.wrap(bytes);
            data.order(ByteOrder.LITTLE_ENDIAN);

            // get size
            int filesizeInFile = data.getInt(0x0);

            // get the first part's length
            int msibHeaderSize = data.getInt(0x8);

            // get the second part's length
            int otherHeaderSize = data.getInt(0x10);

            // These are the same header checks as in readHeuristic, reported here as "Size
            // mismatch!".
            if (!(size == 0x30 + msibHeaderSize + otherHeaderSize && filesizeInFile == msibHeaderSize + otherHeaderSize)) {
                resultListener.onResultReady(null, new MSIBParserException("Size mismatch!"));

                return;
            }

            byte[] userInfoJson = new byte[msibHeaderSize];
            System.arraycopy(bytes, 0x30, userInfoJson, 0, msibHeaderSize);

            // Decoding may give an empty string, which is reported as bad JSON. Non-empty text
            // that is not JSON makes the JSONObject constructor throw, which the outer catch
            // reports.
            String res = new String(Base64.decode(userInfoJson, Base64.DEFAULT));
            if (res.length() == 0) {
                resultListener.onResultReady(null, new MSIBParserException("Bad json format!"));

                return;
            }

            JSONObject userInfo = new JSONObject(res);

            // A missing userHeuristicsKey throws JSONException, which the outer catch passes to
            // the callback.
            String heuristicsKey = userInfo.getString("userHeuristicsKey");
            try {
                // password comes from the app's heuristics prefix, and salt from decrypting the
                // stored key with backupPassword. An empty result or any exception is reported as a
                // wrong password.
                password = Util.getHeuristicsPrefix(BaroloApplication.getInstance());
                salt = AES256Native.decryptWithPassword(heuristicsKey.getBytes(), this.backupPassword);

                if (salt.equals("")) {
                    resultListener.onResultReady(null, new MSIBParserException("Wrong password!"));

                    return;
                }
            } catch (Exception e) {
                resultListener.onResultReady(null, new MSIBParserException("Wrong password!"));

                return;
            }

            // replay is true when the first 30 characters of the recovered salt differ from the
            // app's prefix. It drives re-encryption of record data and the extra result fields
            // below.
            boolean replay = isKeyMismatch(salt, password);

            // get the attachments
            readAttachments(data, 0x30 + msibHeaderSize, 0x30 + filesizeInFile, replay, restoreRes);

            // get groups
            List<Group> groups = parseGroups(userInfo.getJSONArray(this.groupsListKey));

            // get types
            List<Type> types = parseTypes(userInfo.getJSONArray(this.typesListKey));

            // get records
            List<Record> records = parseRecords(userInfo.getJSONArray(this.recordsListKey), replay, restoreRes);

            // The parsed lists go through the legacy upgrade, using the app key, before they are
            // placed in the result.
            Parser.LegacyBackup legacyBackup = new Parser.LegacyBackup(this.password);
            legacyBackup.upgradeBackup(types, records, groups);

            restoreRes.records = records;
            restoreRes.types = types;
            restoreRes.groups = groups;

            // Only when the keys differ does the result also carry the backup password and the
            // recovered salt, in fileName and version.
            if (replay) {
                restoreRes.fileName = backupPassword;
                restoreRes.version = salt;
            }

            // Success is reported with a null error.
            resultListener.onResultReady(restoreRes, null);

        } catch (FileNotFoundException e) {
            resultListener.onResultReady(null, e);
            e.printStackTrace();
        } catch (IOException e) {
            resultListener.onResultReady(null, e);
        } catch (JSONException e) {
            resultListener.onResultReady(null, e);
        } finally {
            // The stream is closed on every path, including the early returns inside the try.
            if (fis != null) {

                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Read records
     *
     * @param recordsData JSONArray of records to be read
     *
     * @return List of parsed records
     */
    private List<Record> parseRecords(JSONArray recordsData, boolean replay, BackupRestoreResult restoreRes) {
        // Items whose JSON is malformed or missing a required field are logged with their index
        // and skipped. The list can therefore be shorter than the input, and one bad record never
        // stops the rest.
        List<Record> result = new ArrayList<>();

        for (int i = 0; i < recordsData.length(); i++) {
            JSONObject obj;

            try {
                obj = recordsData.getJSONObject(i);

                Record record = parseRecord(obj, replay, restoreRes);
                result.add(record);
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.logVerbose("getRecords @ " + i + " " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Parse each record
     */
    private Record parseRecord(JSONObject obj, boolean replay, BackupRestoreResult restoreRes) throws JSONException {

        // itemID, typeID, groupID and encryptedData are required: getInt or getString throws
        // JSONException, and parseRecords then drops the whole record. The other fields fall back
        // to defaults when absent.
        int itemID = obj.getInt("itemID");
        int typeID = obj.getInt("typeID");
        int groupID = obj.getInt("groupID");

        // A record defaults to ACTIVE when no itemState is stored.
        Constants.ITEM_STATES state = Constants.ITEM_STATES.ACTIVE;
        if (obj.has("itemState")) {
            state = Constants.ITEM_STATES.itemStateFromValue(obj.getInt("itemState"));
        }

        boolean favorite = obj.has("favorite") ? obj.getBoolean("favorite") : false;
        boolean ignored = obj.has("ignored") ? obj.getBoolean("ignored") : false;

        String iconName = obj.has("iconName") ? obj.getString("iconName") : null;
        String noteData = obj.has("noteData") ? obj.getString("noteData") : null;
        String encryptedData = obj.getString("encryptedData");

        // Absent dates stay null here and are handled field by field below, each with its own
        // fallback.
        String modifiedDate = obj.has("modifiedDate") ? obj.getString("modifiedDate") : null;
        String createDate = obj.has("createDate") ? obj.getString("createDate") : null;
        String lastUsedDate = obj.has("lastUsedDate") ? obj.getString("lastUsedDate") : null;
        String passwordChangeDate = obj.has("passwordChangedDate") ? obj.getString("passwordChangedDate") : null;

        String packageName = obj.has("packageName") ? obj.getString("packageName") : null;

        JSONArray attachments = obj.has("attachments") ? obj.getJSONArray("attachments") : null;
        List<Attachment> attachmentsArray = null;

        if (attachments != null) {
            attachmentsArray = new ArrayList<>();

            for (int i = 0; i < attachments.length(); i++) {
                // A missing attachmentFileName or type in any entry throws, which drops the whole
                // record.
                JSONObject object = attachments.getJSONObject(i);

                String fileNameString = object.getString("attachmentFileName");
                String typeString = object.getString("type");

                Constants.ATTACHMENT_TYPE type;
                // Any type string other than image is classed as PDF.
                if (typeString.equals("image")) {
                    type = Constants.ATTACHMENT_TYPE.IMAGE;
                } else {
                    type = Constants.ATTACHMENT_TYPE.PDF;
                }

                Attachment attachmentObject = new Attachment();
                // Each attachment and record is owned by the ParseUser logged in at restore time,
                // not by a user from the backup.
                attachmentObject.put("user", ParseUser.getCurrentUser());
                attachmentObject.put("attachmentFileName", fileNameString);
                attachmentObject.put("type", typeString);

                attachmentsArray.add(attachmentObject);
            }
        }

        Record recordObject = new Record();
        recordObject.setItemId(itemID);
        recordObject.put("user", ParseUser.getCurrentUser());
        recordObject.setItemState(state);

        if (iconName != null) {
            recordObject.put("iconName", iconName);
        }

        recordObject.setTypeId(typeID);
        recordObject.setGroupId(groupID);
        recordObject.setFavorite(favorite);
        recordObject.setIgnored(ignored);

        if (packageName != null) {
            recordObject.put("packageName", packageName);
        }

        // last used
        try {
            // An empty or unparseable last-used date leaves the field unset, and the error is
            // swallowed.
            if (lastUsedDate != null && lastUsedDate.length() > 0) {
                recordObject.setLastUsedDate(dateFormat.parse(lastUsedDate));
            }
        } catch (Exception e) {
        }

        // modified
        try {
            // A missing or unparseable modified date falls back to now. An empty string reaches
            // parse and fails the same way.
            if (modifiedDate != null) {
                recordObject.setModifiedDate(dateFormat.parse(modifiedDate));
            } else {
                recordObject.setModifiedDateToNow();
            }

            // This reads typeID back from the stored field. If copying the date throws, now is set as well.
            if (recordObject.getInt("typeID") == 17) {
                recordObject.setPasswordChangedDate(recordObject.getModifiedDate());
            }
        } catch (Exception e) {
            recordObject.setModifiedDateToNow();
        }

        // created
        try {
            // A missing or unparseable created date falls back to now.
            if (createDate != null) {
                recordObject.setCreateDate(dateFormat.parse(createDate));
            } else {
                recordObject.setCreateDateToNow();
            }
        } catch (Exception e) {
            recordObject.setCreateDateToNow();
        }

        // password changed
        try {
            // This runs after the typeID 17 copy above, so a stored, parseable date replaces that
            // copy. An empty or unparseable value keeps the copy, or leaves the field unset.
            if (passwordChangeDate != null && passwordChangeDate.length() > 0) {
                recordObject.setPasswordChangedDate(dateFormat.parse(passwordChangeDate));
            }
        } catch (Exception e) {
        }

        // recrypt
        if (replay) {
            // With replay, the text is decrypted with the recovered salt and re-encrypted with the
            // app key, so the stored value works under the current key. Without replay the backup
            // text is kept as is.
            encryptedData = new String(AES256Native.encrypt(AES256Native.decryptRemote(encryptedData.getBytes(), salt), this.password));
        }

        recordObject.put("encryptedData", encryptedData);

        if (noteData != null && noteData.length() > 0) {
            if (replay) {
                // Notes get the same re-encryption, but only when non-empty. Empty or missing
                // notes are not stored.
                noteData = new String(AES256Native.encrypt(AES256Native.decryptRemote(noteData.getBytes(), salt), this.password));
            }

            recordObject.put("noteData", noteData);
        }

        if (attachmentsArray != null) {
            recordObject.put("attachments", attachmentsArray);

            // The result's list is created on first use and collects the attachments of every
            // record, in record order.
            if (restoreRes.attachments == null) {
                restoreRes.attachments = new ArrayList<>();
            }

            restoreRes.attachments.addAll(attachmentsArray);
        }

        return recordObject;
    }

    /**
     * This method will check if the barolo_key match the current key.
     */
    private static boolean isKeyMismatch(String substring, String key) {

        // Example: a salt shorter than 30 characters makes substring throw, so replay stays false
        // and no re-encryption happens. A null key compares unequal, which gives true.
        boolean replay = false;

        try {
            replay = !(substring.substring(0, 0x1E).equals(key));
        } catch (Exception e) {
            // the key could not be compared; treat it as a match
        }

        return replay;
    }

    /**
     * Read types
     *
     * @param typesData JSONArray of types to be read
     *
     * @return List of parsed types
     */
    private static List<Type> parseTypes(JSONArray typesData) {
        // Same rule as parseRecords: a type whose JSON or fields fail to parse is logged and left
        // out.
        List<Type> result = new ArrayList<>();

        for (int i = 0; i < typesData.length(); i++) {
            JSONObject obj;

            try {
                obj = typesData.getJSONObject(i);

                Type typeObject = parseType(obj);
                result.add(typeObject);
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.logVerbose("getTypes @ " + i + " " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Parse each type
     */
    private static Type parseType(JSONObject obj) throws JSONException {
        // One timestamp serves both date fallbacks, so a type missing both dates gets equal
        // modified and created times.
        Date now = new Date();

        int itemID = obj.getInt("itemID");

        Constants.ITEM_STATES state = Constants.ITEM_STATES.ACTIVE;
        if (obj.has("itemState")) {
            state = Constants.ITEM_STATES.itemStateFromValue(obj.getInt("itemState"));
        }

        String pluralName = obj.has("pluralName") ? obj.getString("pluralName") : null;
        String singularName = obj.has("singularName") ? obj.getString("singularName") : null;

        String modifiedDate = obj.has("modifiedDate") ? obj.getString("modifiedDate") : null;
        String createDate = obj.has("createDate") ? obj.getString("createDate") : null;

        String iconName = obj.has("iconName") ? obj.getString("iconName") : null;

        JSONArray typeFields = null;
        if (obj.has("typeFields")) {
            // typeFields may be a real array or a string holding JSON array text. The fallback
            // parses the string, and if that also fails, the JSONException drops the type.
            try {
                typeFields = obj.getJSONArray("typeFields");
            } catch (Exception e) {
                typeFields = new JSONArray(obj.getString("typeFields"));
            }
        }

        List<TypeField> typeFieldsArray = (typeFields != null ? MSIBParser.parseTypeFields(typeFields) : null);

        Type typeObject = new Type();

        typeObject.setItemId(itemID);
        typeObject.put("user", ParseUser.getCurrentUser());
        typeObject.setItemState(state);

        if (singularName != null) {
            typeObject.put("singularName", singularName);
        }

        if (pluralName != null) {
            typeObject.put("pluralName", pluralName);
        }

        // modified
        try {
            if (modifiedDate != null) {
                typeObject.setModifiedDate(dateFormat.parse(modifiedDate));
            } else {
                typeObject.setModifiedDate(now);
            }
        } catch (Exception e) {
            typeObject.setModifiedDate(now);
        }

        // created
        try {
            if (createDate != null) {
                typeObject.setCreateDate(dateFormat.parse(createDate));
            } else {
                typeObject.setCreateDate(now);
            }
        } catch (Exception e) {
            typeObject.setCreateDate(now);
        }

        if (iconName != null) {
            typeObject.setIconName(iconName);
        }

        // Fields are set only when the key was present, so a type without typeFields keeps
        // whatever default Type has.
        if (typeFields != null) {
            typeObject.setTypeFields(typeFieldsArray);
        }

        return typeObject;
    }

    private static List<TypeField> parseTypeFields(JSONArray typeFields) throws JSONException {
        // fieldID, show, name and type are all required. One bad field throws and, through
        // parseTypes, drops its whole type.
        List<TypeField> result = new ArrayList<>();

        for (int i = 0; i < typeFields.length(); i++) {
            JSONObject currentField;

            currentField = typeFields.getJSONObject(i);

            int itemID = currentField.getInt("fieldID");
            boolean show = currentField.getBoolean("show");
            String name = currentField.getString("name");
            int type = currentField.getInt("type");

            TypeField fieldObject = new TypeField();

            fieldObject.fieldId = itemID;
            fieldObject.name = name;
            fieldObject.show = show;
            fieldObject.type = type;

            result.add(fieldObject);
        }

        return result;
    }

    /**
     * Read groups
     *
     * @param groupsData JSONArray of groups to be read
     *
     * @return List of parsed groups
     */
    private static List<Group> parseGroups(JSONArray groupsData) {
        // Malformed groups are logged with their index and skipped.
        List<Group> result = new ArrayList<>();

        for (int i = 0; i < groupsData.length(); i++) {
            JSONObject obj;

            try {
                obj = groupsData.getJSONObject(i);

                Group groupObject = parseGroup(obj);
                result.add(groupObject);
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.logVerbose("getGroups @ " + i + " " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Parse each group
     */
    private static Group parseGroup(JSONObject obj) throws JSONException {
        // One timestamp serves both date fallbacks, as in parseType.
        Date now = new Date();

        int itemID = obj.getInt("itemID");

        Constants.ITEM_STATES state = Constants.ITEM_STATES.ACTIVE;
        if (obj.has("itemState")) {
            state = Constants.ITEM_STATES.itemStateFromValue(obj.getInt("itemState"));
        }

        String modifiedDate = obj.has("modifiedDate") ? obj.getString("modifiedDate") : null;
        String createDate = obj.has("createDate") ? obj.getString("createDate") : null;

        String iconName = obj.has("iconName") ? obj.getString("iconName") : null;

        // name is required, so a group without it throws and parseGroups skips it.
        String groupName = obj.getString("name");

        Group groupObj = new Group();

        groupObj.setItemId(itemID);
        groupObj.put("user", ParseUser.getCurrentUser());
        groupObj.setItemState(state);

        // modified
        try {
            if (modifiedDate != null) {
                groupObj.setModifiedDate(dateFormat.parse(modifiedDate));
            } else {
                groupObj.setModifiedDate(now);
            }
        } catch (Exception e) {
            groupObj.setModifiedDate(now);
        }

        // created
        try {
            if (createDate != null) {
                groupObj.setCreateDate(dateFormat.parse(createDate));
            } else {
                groupObj.setCreateDate(now);
            }
        } catch (Exception e) {
            groupObj.setCreateDate(now);
        }

        if (iconName != null) {
            groupObj.setIconName(iconName);
        }

        groupObj.put("name", groupName);

        return groupObj;
    }
}
