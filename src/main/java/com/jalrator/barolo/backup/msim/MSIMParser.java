/*
 * Restores a backup file into in-memory groups, types and records, and reports the outcome through
 * the result callback instead of a return value. The file starts with a 24-byte little-endian
 * header, then a deflate-compressed XML plist, then a further block that readAttachments turns
 * into files keyed by name. The plist is inflated, rewritten line by line by normalizePlist, saved
 * as a temporary file and parsed with the dd-plist library. The singleton is set up through the
 * chained setters (source file, callback, password, icon map) before readHeuristic or restore
 * runs. During restore the parse methods share the encrypted flag, the password and the salt: they
 * Blowfish-decrypt text only when the plist has a heuristic entry, then re-encrypt it with the
 * salt.
 */
package com.jalrator.barolo.backup.msim;


import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.backup.Parser;
import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.Blowfish;
import com.jalrator.barolo.util.SHA256;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * salt, backupFile, resultListener, backupPassword and dateFormat are not declared here and are
 * inherited from Parser; every setter returns the shared instance so calls can be chained.
 */
public class MSIMParser extends Parser {

    private static final String TAG = "MSIMParser";
    /**
     * Created lazily by getInstance and shared by all callers, so settings made by one caller stay
     * in place for the next one.
     */
    private static MSIMParser instance = null;
    /**
     * Maps lowercase icon names to replacement names; only setIconMap fills it, and parseRecord
     * and parseType read it, so it must be set before restore parses any type or any record with
     * an icon.
     */
    private Map<String, String> iconNames;
    /**
     * Set by restore according to whether a heuristic key is present, and read when decoding
     * fields, titles and notes; it keeps its last value between runs, and readHeuristic leaves it
     * unchanged.
     */
    private boolean encrypted = true;

    /**
     * The salt comes from the app's heuristics prefix and is fixed for the life of the singleton,
     * since the constructor runs once.
     */
    private MSIMParser() {
        salt = Util.getHeuristicsPrefix(BaroloApplication.getInstance().getApplicationContext());
    }

    /**
     * Creates the singleton on the first call; every later call returns that same object.
     */
    public static MSIMParser getInstance() {
        if (instance == null)
            instance = new MSIMParser();

        return instance;
    }

    // Set the callback function to be executed when processing backup result has finished
    @Override
    public final MSIMParser setResultCallback(ResultReady resultListener) {
        this.resultListener = resultListener;

        return instance;
    }

    // Set the backup source file to be restored
    @Override
    public final MSIMParser setSourceFile(File file) {
        this.backupFile = file;

        return instance;
    }

    /**
     * Parses a JSON object of name pairs and stores the keys in lowercase, so lookups in
     * parseRecord and parseType ignore case; for example {"Bank":"bank_icon"} stores bank →
     * bank_icon, and values keep their case. It writes into the singleton, so getInstance must
     * have run first. On malformed JSON the error is only printed and the previous map stays.
     */
    public static MSIMParser setIconMap(String json) {
        try {
            // A fresh map replaces the old one as a whole, so entries from an earlier call do not
            // carry over.
            Map<String, String> iconNames = new Hashtable<String, String>();
            JSONObject obj = new JSONObject(json);
            Iterator<String> i = obj.keys();
            while (i.hasNext()) {
                String key = i.next();
                iconNames.put(key.toLowerCase(), obj.getString(key));
            }
            instance.iconNames = iconNames;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return instance;
    }

    // Set password for decrypting data
    @Override
    public final MSIMParser setPassword(String password) {
        this.backupPassword = password;

        return instance;
    }

    /**
     * Inflates zlib data in 1 KB steps, appending each chunk, until the inflater reports the
     * stream finished.
     */
    private static byte[] inflate(byte[] bytes) throws java.io.IOException, java.util.zip.DataFormatException {
        //Create the decompressor and give it the data to decompress
        Inflater decompressor = new Inflater();
        decompressor.setInput(bytes);

        //Create an expandable byte array to hold the decompressed data
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length);

        //Decompress the data
        byte[] buf = new byte[1024];
        while (!decompressor.finished()) {
            int count = decompressor.inflate(buf);
            // Without this check a truncated stream would keep returning zero bytes and the loop
            // would never end.
            if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary()))
                throw new DataFormatException("Incomplete compressed data");
            bos.write(buf, 0, count);
        }
        bos.close();

        byte[] decomp = bos.toByteArray();
        //Copy the decompressed data into a new array
        byte[] ret = new byte[decomp.length];
        System.arraycopy(decomp, 0, ret, 0, ret.length);

        return ret;
    }

    // Read heuristic string from mSecure5 backup
    @Override
    public final String readHeuristic() {

        // The failure is reported through the callback, so resultListener must be set before this
        // call.
        if (backupFile == null) {
            resultListener.onResultReady(null, new MSIMParserException("Source file doesn't exist!"));
            return null;
        }

        FileInputStream fis = null;

        try {
            byte[] buffer = new byte[(int) backupFile.length()];

            fis = new FileInputStream(backupFile);

            int read = fis.read(buffer);

            // Convert 4-bytes check values to integer value
            ByteBuffer buf = ByteBuffer.wrap(buffer);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            // Header layout: the int at offset 0 must equal the sum of the ints at offsets 8 and
            // 16, and the bytes read must be exactly 24 plus that sum. For example, 100 at offset
            // 8 and 50 at offset 16 require 150 at offset 0 and a 174-byte file.
            int checkValue1 = buf.getInt(0);
            int attachmentsSize = buf.getInt(8);
            int plistSize = buf.getInt(16);

            // Check the header sizes against the file size
            if (read == 24 + plistSize + attachmentsSize && checkValue1 == attachmentsSize + plistSize) {

                // Plist data
                byte[] plistByte = new byte[attachmentsSize];
                // The compressed plist is the block right after the header, with the length read
                // from offset 8; with 100 there it spans bytes 24 to 123.
                System.arraycopy(buffer, 24, plistByte, 0, attachmentsSize);

                // Inflate plist byte data
                byte[] inflater = inflate(plistByte);

                String xmlWholeString = new String(inflater);

                // Normalize plist
                xmlWholeString = normalizePlist(xmlWholeString);

                // Write plist string as temporary plist file
                File plistFile = writeTempPlist(xmlWholeString.getBytes());

                // Check if temp plist file exists
                if (plistFile == null) {
                    resultListener.onResultReady(null, new MSIMParserException("Temp XML file doesn't exist!"));
                    return null;
                }

                // Convert xml file into object to read data from it
                NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(plistFile);

                // Read heuristic value
                String heuristic;
                // Only the heuristic key is needed here; nothing else in the plist is examined.
                NSObject heuristicObj = rootDict.objectForKey("heuristic");
                if (heuristicObj != null) {
                    heuristic = ((NSString) heuristicObj).getContent();
                } else {
                    // This marker string is returned when the plist has no heuristic, which lets
                    // callers tell an unprotected backup apart from a failure, which returns null.
                    return "^[NO_HEURISTIC]";
                }

                // The temporary plist is deleted before the heuristic is returned.
                plistFile.delete();
                return heuristic;
            } else {
                // A header mismatch goes to the callback and the method falls through to return
                // null.
                resultListener.onResultReady(null, new MSIMParserException("Size mismatch!"));
            }

        } catch (ParserConfigurationException | PropertyListFormatException | IOException | ParseException | DataFormatException | SAXException e) {
            e.printStackTrace();
            // Every parse or I/O failure is passed to the callback as the error, and null is
            // returned.
            resultListener.onResultReady(null, e);
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    // Restore mSecure5 data from file
    @Override
    public final void restore() {
        // Runs the same file and header checks as readHeuristic; restore returns nothing, so every
        // outcome goes through resultListener.
        if (backupFile == null) {
            resultListener.onResultReady(null, new MSIMParserException("Source file doesn't exist!"));
            return;
        }

        // Gathers the attachments found while reading records, then receives the parsed lists
        // before it is handed to the callback.
        BackupRestoreResult backupRestoreResult = new BackupRestoreResult();

        FileInputStream fis = null;

        try {
            byte[] buffer = new byte[(int) backupFile.length()];

            fis = new FileInputStream(backupFile);

            int read = fis.read(buffer);

            // Convert 4-bytes check values to integer value
            ByteBuffer buf = ByteBuffer.wrap(buffer);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            int checkValue1 = buf.getInt(0);
            int attachmentsSize = buf.getInt(8);
            int plistSize = buf.getInt(16);

            // Check the header sizes against the file size
            if (read == 24 + attachmentsSize + plistSize && checkValue1 == plistSize + attachmentsSize) {

                // Plist data
                byte[] plistByte = new byte[attachmentsSize];
                System.arraycopy(buffer, 24, plistByte, 0, attachmentsSize);

                // Attachments data
                TreeMap<String, File> attachments = readAttachments(buf, 24 + attachmentsSize, 24 + checkValue1, false, backupRestoreResult);

                // Inflate plist byte data
                byte[] inflater = inflate(plistByte);

                // Plist string without the XML declaration
                String xmlWholeString = new String(inflater).replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");

                // Normalize plist
                xmlWholeString = normalizePlist(xmlWholeString);

                // Write plist string as temporary plist file
                File plistFile = writeTempPlist(xmlWholeString.getBytes());

                // Check if temp plist file exists
                if (plistFile == null) {
                    resultListener.onResultReady(null, new MSIMParserException("Temp XML file doesn't exist!"));
                    return;
                }

                // Convert xml file into object to read data from it
                NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(plistFile);

                // Check for encryption enabled based on heuristic value
                String heuristic = null;
                // A heuristic key marks an encrypted backup; this sets the shared flag that
                // parseRecord, parseField and parseTextField consult.
                if (rootDict.containsKey("heuristic")) {
                    heuristic = ((NSString) rootDict.objectForKey("heuristic")).getContent();
                    encrypted = true;
                } else {
                    encrypted = false;
                }

                // Check password correctness
                if (heuristic != null) {
                    // The password is checked before any record is decrypted, so a wrong password
                    // ends the restore with no data and before parseGroups clears the local
                    // groups.
                    boolean passwordOK = Util.checkPassword(heuristic, backupPassword);

                    if (!passwordOK) {
                        resultListener.onResultReady(null, new MSIMParserException("Wrong password!"));
                        return;
                    }
                }

                // Get data from plist dictionary
                List<Group> groups = parseGroups(((NSArray) rootDict.objectForKey("groupsList")).getArray());
                List<Type> types = parseTypes(((NSArray) rootDict.objectForKey("typesList")).getArray());
                // Records get the attachments map so parseAttachments can look up files by the
                // names in each record's attachments array.
                List<Record> records = parseRecords(backupRestoreResult, ((NSArray) rootDict.objectForKey("recordsList")).getArray(), attachments);

                // Fix legacy backups
                LegacyBackup legacyBackup = new LegacyBackup(salt);
                // Older backups have their type and record field ids remapped together so the two
                // stay consistent; upgradeBackup then runs on every backup.
                if (LegacyBackup.needsMigration(types)) {
                    // Remap field ids of types and records
                    legacyBackup.remapFieldIds(types, records);
                }
                legacyBackup.upgradeBackup(types, records, groups);

                backupRestoreResult.records = records;
                backupRestoreResult.types = types;
                backupRestoreResult.groups = groups;
                resultListener.onResultReady(backupRestoreResult, null);

                plistFile.delete();
                // The preference flag is set only after the result has been delivered and the
                // temporary plist deleted.
                BaroloApplication.getInstance().prefs.edit().putBoolean("com.jalrator.barolo.action.MIGRATION_DONE", true).apply();
            } else {
                resultListener.onResultReady(null, new MSIMParserException("Size mismatch!"));
            }

        } catch (FileNotFoundException e) {
            // File-not-found and parse errors go to the callback without being printed, unlike in
            // readHeuristic.
            resultListener.onResultReady(null, e);
        } catch (IOException | DataFormatException | ParseException | SAXException | PropertyListFormatException | ParserConfigurationException e) {
            resultListener.onResultReady(null, e);
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-encrypts plain attachment bytes with the given salt and writes them to the given path,
     * replacing any existing file. When Util.encryptThumbnailBytes returns non-null, a thumbnail
     * is written under the same file name in the thumbnail folder. Returns false if either write
     * fails, true otherwise.
     */
    private static boolean saveAttachment(File attachment, byte[] bytes, String salt) {
        byte[] decBytes = AES256Native.encryptRaw(bytes, salt);

        FileOutputStream fos = null;
        // Both folders sit under the app's internal files directory and are created on demand with
        // mkdir.
        String rootDirectory = BaroloApplication.getInstance().getFilesDir().getAbsolutePath();

        File directory = new File(rootDirectory + "/mSecure5/attachments/");
        if (!directory.exists()) {
            directory.mkdir();
        }

        File thumbDir = new File(rootDirectory + "/mSecure5/attachments_thumbnail/");
        if (!thumbDir.exists()) {
            thumbDir.mkdir();
        }

        byte[] thumbBytes = Util.encryptThumbnailBytes(bytes, salt);

        try {
            if (attachment.exists()) {
                attachment.delete();
            }
            fos = new FileOutputStream(attachment);
            fos.write(decBytes);
            fos.close();

            if (thumbBytes != null) {

                File thumbFile = new File(thumbDir, attachment.getName());

                if (thumbFile.exists()) {
                    thumbFile.delete();
                }

                fos = new FileOutputStream(thumbFile);
                fos.write(thumbBytes);
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // fos is also closed inside the try; closing here covers an exception thrown
                // partway through a write.
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Rewrites the inflated plist line by line into the form parsed below. From a line that trims
     * to <key>attachments</key> up to the next line that trims to </array>, every key> becomes
     * string>, so <key>a.jpg</key> turns into <string>a.jpg</string>; parseAttachments reads only
     * string entries. A line starting with <mSecureData is cut so that it begins at <?xml, or
     * emptied when it has none.
     */
    private static String normalizePlist(String xmlString) {
        Scanner scan = new Scanner(xmlString);
        StringBuilder stringBuilder = new StringBuilder();

        boolean isAttachments = false;

        while(scan.hasNextLine()) {
            String line = scan.nextLine();

            // Comparing trimmed lines lets indentation vary; the marker lines themselves are kept
            // unchanged.
            if (line.trim().equals("<key>attachments</key>")) {
                isAttachments = true;
            } else if (line.trim().equals("</array>")) {
                isAttachments = false;
            } else if (isAttachments) {
                line = line.replace("key>", "string>");
            }

            if (line.trim().startsWith("<mSecureData")) {
                int index = line.indexOf("<?xml");
                // With no <?xml on the line, the substring from its length is empty, so the line's
                // text is dropped but its newline is still written.
                if (index == -1) index = line.length();

                line = line.substring(index);
            }

            stringBuilder.append(line);
            stringBuilder.append("\n");
        }

        scan.close();

        return stringBuilder.toString();
    }

    /**
     * Records that fail to parse come back null and are left out, so one bad record does not stop
     * the restore.
     */
    private List<Record> parseRecords(BackupRestoreResult backupRestoreResult, NSObject[] rootObj, TreeMap<String, File> attachments) {
        List<Record> records = new ArrayList<>();

        for (NSObject recordObj : rootObj) {
            Record record = parseRecord((NSDictionary) recordObj, attachments, backupRestoreResult);
            if (record != null) {
                records.add(record);
            }
        }

        return records;
    }

    /**
     * Builds one cloud Record from a plist record dictionary, or returns null when a required key
     * is missing or any step throws. ID, typeID, groupID, favorite, description and modDate are
     * required; icon, note and imageContext are optional. Text is Blowfish-decrypted with the
     * backup password only when the shared encrypted flag is set, then packed as JSON and
     * re-encrypted with the salt.
     */
    private Record parseRecord(NSDictionary recordDic, TreeMap<String, File> attachments, BackupRestoreResult backupRestoreResult) {
        if (recordDic == null) {
            return null;
        }

        try {
            Blowfish blowfish = Util.createBlowfish(backupPassword);

            int recordId = ((NSNumber) recordDic.objectForKey("ID")).intValue();
            int recordType = ((NSNumber) recordDic.objectForKey("typeID")).intValue();
            int groupID = ((NSNumber) recordDic.objectForKey("groupID")).intValue();
            boolean isFavorite = ((NSNumber) recordDic.objectForKey("favorite")).boolValue();
            String iconName = null;
            if (recordDic.objectForKey("icon") != null) {
                iconName = ((NSString) recordDic.objectForKey("icon")).getContent();
            }
            String recordTitle = ((NSString) recordDic.objectForKey("description")).getContent();
            String noteData = null;
            if (recordDic.objectForKey("note") != null) {
                noteData = ((NSString) recordDic.objectForKey("note")).getContent();
            }
            String modDateStr = ((NSString) recordDic.objectForKey("modDate")).getContent();
            Date modDate = null;
            // An empty modDate leaves the date null, and the create, modified and password-changed
            // dates are then not set.
            if (modDateStr.length() > 0)
                modDate = dateFormat.parse(modDateStr);
            String attachmentName = null;
            if (recordDic.objectForKey("imageContext") != null) {
                attachmentName = ((NSString) recordDic.objectForKey("imageContext")).getContent();
            }

            // Decrypt record fields data
            List<RecordField> recordFields = parseFields(recordDic);
            // Read attachments
            List<Attachment> attachmentObjects = parseAttachments(recordDic, attachmentName, attachments);

            JSONObject fieldsData = new JSONObject();
            JSONArray arr = new JSONArray();
            for (RecordField field : recordFields) {
                arr.put(field.toJson());
            }

            // A failed decryption of the title or the note drops the note
            String decTitle = "";
            try {
                // When the backup is not encrypted, the stored description is used as the title
                // as-is. If the title's decryption throws, decTitle stays empty; if only the
                // note's throws, the title is kept.
                decTitle = encrypted ? Blowfish.bytesToString(blowfish.decrypt(Blowfish.decode(recordTitle.getBytes()))) : recordTitle;
                if (noteData != null && !noteData.equals("")) {
                    if (encrypted)
                        noteData = Blowfish.bytesToString(blowfish.decrypt(Blowfish.decode(noteData.getBytes())));
                } else {
                    // An empty or missing note becomes null, so no noteData is stored on the
                    // record.
                    noteData = null;
                }
            } catch (Exception e) {
                noteData = null;
            }

            fieldsData.put("title", decTitle);
            fieldsData.put("recordFields", arr);

            Record record = new Record();
            record.setItemId(recordId);
            if (iconName != null) {
                // Icon names are mapped without regard to case: Bank.PNG becomes bank, then the
                // iconNames entry for bank if there is one. A .jpg name goes through
                // Util.toPngName, keeping the original name when that returns null, and any other
                // name is looked up whole in lowercase.
                if (iconName.toLowerCase().endsWith(".png")) {
                    String name = Util.stripExtension(iconName).toLowerCase();
                    name = iconNames.containsKey(name.toLowerCase()) ? iconNames.get(name.toLowerCase()) : name;
                    record.put("iconName", name);
                } else if (iconName.toLowerCase().endsWith(".jpg")) {
                    String pngName = Util.toPngName(iconName);
                    if (pngName != null)
                        record.put("iconName", pngName);
                    else
                        record.put("iconName", iconName);
                } else {
                    iconName = iconNames.containsKey(iconName.toLowerCase()) ? iconNames.get(iconName.toLowerCase()) : iconName;
                    record.put("iconName", iconName);
                }
            }
            record.put("user", ParseUser.getCurrentUser());
            record.setGroupId(groupID);
            record.setTypeId(recordType);
            record.setFavorite(isFavorite);
            // The decrypted title and fields are stored only in this salt-encrypted JSON form.
            record.put("encryptedData", LocalRecord.RecordUtil.encrypt(fieldsData, salt));
            record.hideInAppleWatch();

            if (noteData != null) {
                // The note is re-encrypted with the salt and stored as a String built from the
                // encrypted bytes.
                byte[] encryptedNoteData = AES256Native.encrypt(noteData.getBytes(), salt);
                record.put("noteData", new String(encryptedNoteData));
            }

            if (attachmentObjects != null) {
                record.put("attachments", attachmentObjects);
                // The shared list is created for the first record that has attachments and
                // collects the attachments of all records.
                if (backupRestoreResult.attachments == null) {
                    backupRestoreResult.attachments = new ArrayList<>();
                }
                backupRestoreResult.attachments.addAll(attachmentObjects);
            }

            // Set dates
            if (modDate != null) {
                record.setCreateDate(modDate);
                record.setModifiedDate(modDate);
                // Only for a record whose typeID value is 17 does the modification date also
                // become the password-changed date.
                if (record.getInt("typeID") == 17) {
                    record.setPasswordChangedDate(modDate);
                }
            }

            // Mark the record as active
            record.setItemState(Constants.ITEM_STATES.ACTIVE);

            return record;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the attachment objects for one record, or null when it has no imageContext. The
     * encrypted imageContext is Blowfish-decrypted and hashed with SHA256 into the hex key used to
     * decrypt each attachment file. This decryption runs outside the try, so a failure here
     * reaches parseRecord and drops the record. Names missing from the map are skipped, and any
     * later exception discards the whole list.
     */
    private List<Attachment> parseAttachments(NSDictionary recordDic, String attachmentNameEnc, TreeMap<String, File> attachments) {
        if (recordDic == null || attachmentNameEnc == null)
            return null;

        Blowfish blowfish = Util.createBlowfish(backupPassword);
        byte[] encAttName = Blowfish.decode(attachmentNameEnc.getBytes());
        byte[] decBytes = blowfish.decrypt(encAttName);
        String decAttName = Blowfish.bytesToString(decBytes);
        String saltedAttName = SHA256.digestHex(decAttName);

        List<Attachment> attachmentObjects = new ArrayList<>();

        try {
            NSArray attachmentsFromPlist = (NSArray) recordDic.objectForKey("attachments");
            for (NSObject attachmentObj : attachmentsFromPlist.getArray()) {
                if (attachmentObj instanceof NSString) {
                    NSString attachmentFileName = (NSString) attachmentObj;
                    String attachmentFileNameStr = attachmentFileName.getContent();
                    // Each matching file is decrypted into memory, deleted and rewritten at the
                    // same path, encrypted with the heuristics prefix by saveAttachment; an
                    // Attachment object is created only when that save succeeds.
                    if (attachments.containsKey(attachmentFileNameStr)) {
                        File attachment = attachments.get(attachmentFileNameStr);
                        String heuristic = Util.getHeuristicsPrefix(BaroloApplication.getInstance());
                        String attachmentPath = attachment.getAbsolutePath();
                        byte[] decAttBytes = Util.readAndDecryptBlowfishFile(attachmentPath, saltedAttName);
                        attachment.delete();
                        File decAttachment = new File(attachmentPath);
                        if (saveAttachment(decAttachment, decAttBytes, heuristic)) {
                            Attachment attachmentObject = new Attachment();
                            attachmentObject.put("user", ParseUser.getCurrentUser());
                            attachmentObject.put("attachmentFileName", attachmentFileNameStr);
                            attachmentObject.put("type", "image");
                            attachmentObjects.add(attachmentObject);
                        }
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }

        return attachmentObjects;
    }

    /**
     * A plist field is either a plain string, read as a text field with id 0, or a dictionary
     * carrying ID and val. Fields that fail on their own are skipped, while a missing fields key
     * or an entry that is neither string nor dictionary makes the method return null.
     */
    private List<RecordField> parseFields(NSDictionary recordDic) {
        if (recordDic == null)
            return null;

        List<RecordField> recordFields = new ArrayList<>();

        try {
            NSArray mSecureFields = (NSArray) recordDic.objectForKey("fields");
            for (NSObject fieldObj : mSecureFields.getArray()) {
                RecordField field;
                if (fieldObj instanceof NSString) {
                    NSString textField = (NSString) fieldObj;
                    field = parseTextField(textField.getContent());
                } else {
                    NSDictionary fieldDict = (NSDictionary) fieldObj;
                    field = parseField(fieldDict);
                }
                if (field != null)
                    recordFields.add(field);
            }
        } catch (Exception e) {
            return null;
        }

        return recordFields;
    }

    private RecordField parseTextField(String textField) {
        if (textField == null)
            return null;

        RecordField field = new RecordField();

        try {
            Blowfish blowfish = Util.createBlowfish(backupPassword);

            String encData = textField;
            // An empty value is kept as the empty string and no decryption is tried.
            if (encData.equals("")) {
                encData = "";
            } else {
                if (encrypted) {
                    byte[] decBytes = blowfish.decrypt(Blowfish.decode(encData.getBytes()));
                    encData = Blowfish.bytesToString(decBytes);
                }
            }

            field.fieldId = 0;
            field.value = encData;
        } catch (Exception e) {
            // A failed decryption drops only this field.
            return null;
        }

        return field;
    }

    private RecordField parseField(NSDictionary fieldDic) {
        if (fieldDic == null)
            return null;

        RecordField field = new RecordField();

        try {
            Blowfish blowfish = Util.createBlowfish(backupPassword);

            // ID and val are required; without either, the cast or getContent throws and the field
            // is skipped.
            int fieldId = ((NSNumber) fieldDic.objectForKey("ID")).intValue();
            String encData = ((NSString) fieldDic.objectForKey("val")).getContent();
            if (encData.equals("")) {
                encData = "";
            } else {
                if (encrypted) {
                    byte[] decBytes = blowfish.decrypt(Blowfish.decode(encData.getBytes()));
                    encData = Blowfish.bytesToString(decBytes);
                }
            }

            field.fieldId = fieldId;
            field.value = encData;
        } catch (Exception e) {
            return null;
        }

        return field;
    }

    /**
     * Builds the group list, skipping groups that fail to parse, then deletes all groups from the
     * local repository; this runs each time groups are parsed, before types and records.
     */
    private static List<Group> parseGroups(NSObject[] rootObj) {
        List<Group> groups = new ArrayList<>();

        for (NSObject groupObj : rootObj) {
            Group group = parseGroup((NSDictionary) groupObj);
            if (group != null) {
                groups.add(group);
            }
        }

        LocalGroupRepo.deleteAllGroups();

        return groups;
    }

    private static Group parseGroup(NSDictionary groupsDic) {
        if (groupsDic == null)
            return null;

        Group group = new Group();

        try {
            int groupID = ((NSNumber) groupsDic.objectForKey("ID")).intValue();
            String groupName = ((NSString) groupsDic.objectForKey("name")).getContent();
            // Unlike records and types, a group with an empty modDate gets the current time, so
            // its create and modified dates are always set.
            String modDateStr = ((NSString) groupsDic.objectForKey("modDate")).getContent();
            Date modDate = null;
            if (modDateStr.length() > 0)
                modDate = dateFormat.parse(modDateStr);
            else
                modDate = new Date();

            group.setItemId(groupID);
            group.put("name", groupName);
            if (modDate != null) {
                group.setCreateDate(modDate);
                group.setModifiedDate(modDate);
            }
            group.put("user", ParseUser.getCurrentUser());

            // Mark the group as active
            group.setItemState(Constants.ITEM_STATES.ACTIVE);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return group;
    }

    private List<Type> parseTypes(NSObject[] rootObj) {
        List<Type> types = new ArrayList<>();

        for (NSObject typeObj : rootObj) {
            Type type = parseType((NSDictionary) typeObj);

            if (type != null) {
                types.add(type);
            }
        }

        return types;
    }

    /**
     * ID is optional and defaults to 0; type, name, show and sensitive are required, and a missing
     * one makes this return null so parseType leaves the field out.
     */
    private static TypeField parseTypeField(NSDictionary typeFieldDic) {
        if (typeFieldDic == null)
            return null;

        TypeField field = new TypeField();

        try {
            int fieldId = 0;
            if (typeFieldDic.objectForKey("ID") != null) {
                fieldId = ((NSNumber) typeFieldDic.objectForKey("ID")).intValue();
            }
            int type = ((NSNumber) typeFieldDic.objectForKey("type")).intValue();
            String name = ((NSString) typeFieldDic.objectForKey("name")).getContent();
            Boolean show = ((NSNumber) typeFieldDic.objectForKey("show")).boolValue();
            Boolean sensitive = ((NSNumber) typeFieldDic.objectForKey("sensitive")).boolValue();

            field.fieldId = fieldId;
            field.name = name;
            field.type = type;
            field.show = show;
            field.sensitive = sensitive;

        } catch (Exception e) {
            return null;
        }

        return field;
    }

    /**
     * Builds a Type that uses the same name for singular and plural. ID, name, icon, modDate and
     * fields are required; the icon is mapped as in parseRecord, so iconNames must be set. Type
     * fields that fail are left out rather than failing the whole type.
     */
    private Type parseType(NSDictionary typesDic) {
        if (typesDic == null)
            return null;

        Type type = new Type();

        try {
            int typeId = ((NSNumber) typesDic.objectForKey("ID")).intValue();
            String typeName = ((NSString) typesDic.objectForKey("name")).getContent();
            String iconName = ((NSString) typesDic.objectForKey("icon")).getContent();
            String modDateStr = ((NSString) typesDic.objectForKey("modDate")).getContent();
            Date modDate = null;
            if (modDateStr.length() > 0)
                modDate = dateFormat.parse(modDateStr);

            List<TypeField> typeFields = new ArrayList<>();
            for (NSObject field : ((NSArray) typesDic.objectForKey("fields")).getArray()) {
                TypeField typeField = parseTypeField((NSDictionary) field);
                if (typeField != null)
                    typeFields.add(typeField);
            }

            type.setItemId(typeId);
            type.put("singularName", typeName);
            type.put("pluralName", typeName);
            if (iconName != null) {
                if (iconName.toLowerCase().endsWith(".png")) {
                    String name = Util.stripExtension(iconName).toLowerCase();
                    name = iconNames.containsKey(name.toLowerCase()) ? iconNames.get(name.toLowerCase()) : name;
                    type.setIconName(name);
                } else if (iconName.toLowerCase().endsWith(".jpg")) {
                    String pngName = Util.toPngName(iconName);
                    if (pngName != null)
                        type.setIconName(pngName);
                    else
                        type.setIconName(iconName);
                } else {
                    iconName = iconNames.containsKey(iconName.toLowerCase()) ? iconNames.get(iconName.toLowerCase()) : iconName;
                    type.setIconName(iconName);
                }
            }
            type.put("user", ParseUser.getCurrentUser());
            if (modDate != null) {
                type.setCreateDate(modDate);
                type.setModifiedDate(modDate);
            }
            type.setTypeFields(typeFields);

            // Mark the type as active
            type.setItemState(Constants.ITEM_STATES.ACTIVE);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return type;
    }

    /**
     * Writes the plist to temp.plist in the cache directory, overwriting any earlier copy, so only
     * one restore or heuristic read should use it at a time. A write error is only printed; the
     * File is still returned, and the parse step then reads whatever was written.
     */
    private static File writeTempPlist(byte[] plist) {
        FileOutputStream fos = null;
        File plistFile = null;

        try {
            plistFile = new File(BaroloApplication.getInstance().getCacheDir(), "temp.plist");
            fos = new FileOutputStream(plistFile);
            fos.write(plist);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return plistFile;
    }

}
