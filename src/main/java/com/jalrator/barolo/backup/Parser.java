/*
 * Restores backup contents in two shared ways, leaving subclasses to supply the callback, the
 * source file, the password, the heuristic read and the restore itself. readAttachments walks a
 * region of a byte buffer made of length-prefixed entries. It hands each entry to saveFile, which
 * writes image entries as custom icons and other entries as attachment files, first re-keying them
 * from salt to password when the backup is encrypted. The inner LegacyBackup class upgrades old
 * type, record and group lists: it merges them with default types read from a JSON string
 * resource, retypes chosen fields, and marks record values that fail validation. It also assigns
 * field ids, decrypting and re-encrypting each record's encryptedData with its own key.
 */
package com.jalrator.barolo.backup;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.records.model.cloud.CustomIcon;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.validator.ValidatorFactory;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Parser {
    
    private static final String logTag = Parser.class.getSimpleName();
    
    /**
     * Receives either a finished BackupRestoreResult or the exception that ended the restore,
     * through the single ResultReady method.
     */
    protected ResultReady resultListener;
    
    protected File backupFile;
    protected String backupPassword;
    
    /**
     * saveFile decrypts encrypted attachment bytes with salt as the key argument and re-encrypts
     * both the plain bytes and the thumbnail with password. Both must hold usable values before
     * readAttachments runs on an encrypted backup; otherwise the crypto calls throw and every such
     * attachment is dropped.
     */
    protected String password;
    protected String salt;
    
    /**
     * One shared static formatter whose time part uses dots rather than colons between hours,
     * minutes and seconds, followed by a numeric zone offset.
     */
    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");

    public interface ResultReady{
        void onResultReady( BackupRestoreResult result, Exception ex );
    }
    
    /**
     * An inner, non-static class, so it can only be created through a Parser instance. Every list
     * stays null until something fills it. customIcons is package-private and is set by
     * readAttachments only when at least one icon was saved.
     */
    public class BackupRestoreResult{
        public List<Group> groups;
        public List<Type> types;
        public List<Record> records;
        public String fileName = null;
        public List<Attachment> attachments;
        public String version = null;
        List<CustomIcon> customIcons;
    }

    /**
     * Each setter returns a Parser, so a subclass can be configured in one chained expression
     * before restore is called.
     */
    public abstract Parser setResultCallback(ResultReady resultListener);

    public abstract Parser setSourceFile(File file);

    public abstract Parser setPassword(String password);

    public abstract String readHeuristic();

    public abstract void restore();
    
    /**
     * Each entry is laid out as a 4-byte slot whose first two bytes hold the name length, a 4-byte
     * data length, and a 4-byte checksum that must equal their sum, followed by the name bytes and
     * then the data bytes. For example, nameSize 8 and imageSize 100 need checksum 108, and the
     * entry takes 12 + 8 + 100 = 120 bytes. The next entry begins right after it. The method
     * returns non-image attachments keyed by name, while image entries become CustomIcon objects
     * stored in result.
     */
    protected final TreeMap<String, File> readAttachments(ByteBuffer buf, int start, int end, boolean backupEncrypted, BackupRestoreResult result) {

        short nameSize;
        int imageSize;
        int checkSum;
        byte[] name;
        byte[] image;
        File file = null;

        TreeMap<String, File> attachments = new TreeMap<String, File>();

        int pos = start;

        List<CustomIcon> customIcons = new ArrayList<CustomIcon>();
        // The loop ends once pos reaches or passes end, so end must be the offset just past the
        // last entry.
        while (pos < end) {
            // getShort and getInt read in the buffer's current byte order at absolute positions,
            // and the reads do not move the buffer's own position.
            nameSize = buf.getShort(pos);
            pos += 4; // the name size occupies a 4-byte slot
            imageSize = buf.getInt(pos);
            checkSum = buf.getInt(pos += 4);
            pos += 4;
            LogUtil.logDebug("nameSize: " + nameSize + " imageSize: " + imageSize + " checkSum: " + checkSum);
            // When the checksum does not match, the entry is not written, but nameSize plus
            // imageSize are still added to pos, so the walk stays aligned on the next entry.
            if ((nameSize + imageSize) == checkSum) {
                name = new byte[nameSize];
                image = new byte[imageSize];
                // pos serves both as an absolute index for getShort and getInt and as an index
                // into buf.array(). The two agree only for an array-backed buffer whose backing
                // array starts at offset zero.
                System.arraycopy(buf.array(), pos, name, 0, nameSize);
                pos += nameSize;
                System.arraycopy(buf.array(), pos, image, 0, imageSize);
                // The name bytes are decoded with the platform default charset.
                String attachmentName = new String(name);
                // Image entries are never decrypted, even in an encrypted backup, because saveFile
                // skips the crypto step for the icon type. A CustomIcon record is made only when
                // the file was actually written.
                if (Util.isImageName(attachmentName)) {
                    if (saveFile(attachmentName, image, "icon", false) != null) {
                        CustomIcon customIcon = new CustomIcon();
                        customIcon.put("customIconFileName", Util.toPngName(attachmentName));
                        customIcon.put("user", ParseUser.getCurrentUser());
                        customIcons.add(customIcon);
                    }
                } else {
                    // A repeated attachment name overwrites the earlier file on disk and replaces
                    // its entry in the TreeMap, so each name keeps only the last file.
                    file = saveFile(attachmentName, image, "attachment", backupEncrypted);
                    if (file != null)
                        attachments.put(attachmentName, file);
                }
            } else {
                pos += nameSize;
            }
            // This runs in both branches, so together with the nameSize step the walk always moves
            // past the whole entry.
            pos += imageSize;
        }
        // When no icon was saved, result.customIcons keeps whatever value it already had.
        if (customIcons.size() > 0)
            result.customIcons = customIcons;
        return attachments;
    }
    
    /**
     * Returns the file written under the target directory, or null when re-keying fails, when the
     * icon name has no PNG form, when a path would fall outside its directory, or when an I/O
     * error occurs.
     */
    private File saveFile(String fileName, byte[] data, String type, boolean backupEncrypted) {

        // Save all images in this directory
        String filesDir = BaroloApplication.getInstance().getFilesDir().getAbsolutePath();
        // All three directories are created on every call, whether they are needed or not, and the
        // result of mkdirs is ignored.
        File customIconsDir = new File(filesDir + "/mSecure5/custom_icons/");
        if (!customIconsDir.exists()) {
            customIconsDir.mkdirs();
        }
        File oldDir = new File(filesDir + "/mSecure5/attachments/");
        if( !oldDir.exists() )
            oldDir.mkdirs();
        File attachmentsThumbDir = new File(filesDir + "/mSecure5/attachments_thumbnail/");
        if (!attachmentsThumbDir.exists()) {
            attachmentsThumbDir.mkdirs();
        }

        byte[] thumbData = null;
        // Only non-icon data from an encrypted backup is re-keyed. The thumbnail is built from the
        // decrypted bytes, and the stored file holds the same bytes encrypted with password. If
        // any step throws, the method returns null before any file is created.
        if (!type.equals("icon") && backupEncrypted) {
            try {
                byte[] newData = AES256Native.decryptRemoteRaw(data, this.salt);
                thumbData = Util.encryptThumbnailBytes(newData, this.password);
                data = AES256Native.encryptRaw(newData, this.password);
            } catch (Exception ex) {
                return null;
            }
        }

        FileOutputStream fos = null;
        try {
            // Attachments keep their backup name inside the attachments directory. Icons are
            // redirected below.
            File fo = new File(oldDir, fileName);
            File targetDir = oldDir;
            if (type.equals("icon")) {
                // A null PNG name means the icon cannot be stored, so the entry is skipped.
                String icoName = Util.toPngName(fileName);
                if (icoName == null)
                    return null;
                fo = new File(customIconsDir, icoName);
                targetDir = customIconsDir;
            }
            // Rejects names whose canonical path lands outside the target directory. For example,
            // "../notes.txt" resolves to the parent folder and yields null.
            if (!isInsideDir(targetDir, fo))
                return null;
            // The thumbnail path is checked before anything is written, so a failing name leaves
            // neither file on disk.
            if (thumbData != null && !isInsideDir(attachmentsThumbDir, new File(attachmentsThumbDir, fileName)))
                return null;
            // Any existing file of the same name is deleted before it is rewritten.
            if (fo.exists())
                fo.delete();
            fos = new FileOutputStream(fo);
            fos.write(data);
            fos.close();
            if (thumbData != null) {
                File thumbFile = new File(attachmentsThumbDir, fileName);
                fos = new FileOutputStream(thumbFile);
                fos.write(thumbData);
                fos.close();
            }
            // Only the main file is returned. The thumbnail is written beside it under the same
            // name, in the thumbnail directory.
            return fo;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * The trailing separator stops a sibling with a shared prefix from passing. For example,
     * ".../attachments_thumbnail/a" starts with ".../attachments" but not with ".../attachments/".
     * An IOException from getCanonicalPath reaches saveFile's IOException handler, which returns
     * null.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
    
    /**
     * Holds the key used both to decrypt and to re-encrypt every record's encryptedData during the
     * upgrade, so it must match the key the records were saved with.
     */
    public class LegacyBackup {
        private String encryptionKey;

        public LegacyBackup(String key) {
            this.encryptionKey = key;
        }

        /**
         * Works in place. The types list is replaced with the merged list, groups may gain a
         * default group, and the encryptedData of records may be rewritten. Nothing changes unless
         * the default types load without an exception.
         */
        public final void upgradeBackup(List<Type> types, List<Record> records, List<Group> groups) {
            List<Type> combinedTypes = new ArrayList<>();
            
            // Keyed by itemID, so when two entries share an id, the later one wins.
            SparseArray<Type> backupTypes = new SparseArray<Type>();
            SparseArray<Group> backupGroups = new SparseArray<Group>();

            for (Type t : types) backupTypes.put(t.getInt("itemID"), t);
            for (Group g : groups) backupGroups.put(g.getInt("itemID"), g);

            Group defaultGroup = Util.createDefaultGroup();
            Type defaultType = null;

            List<Type> defaultTypes = null;
            // defaultTypes is assigned before createDefaultType runs. If createDefaultType throws,
            // defaultTypes is set while defaultType stays null.
            try {
                defaultTypes = loadDefaultTypes();
                defaultType = Util.createDefaultType();
            } catch (Exception e) {
                LogUtil.logVerbose("Error fetching types!");
            }

            // loadDefaultTypes catches its own JSON errors and returns a list, so this test fails
            // only if some other exception escaped it.
            if (defaultTypes != null) {

                // The merged list follows the order of the default types first, and each backed-up
                // type that matches a default is upgraded against it.
                for (Type defaultType1 : defaultTypes) {
                    Type backedUpType = backupTypes.get(defaultType1.getInt("itemID"));
                    if (backedUpType != null) {
                        upgradeTypeFields(backedUpType, defaultType1, records);
                        combinedTypes.add(backedUpType);
                    } else {
                        // only these default types are added when missing from the backup
                        if (defaultType1.getInt("itemID") == 7
                                || defaultType1.getInt("itemID") == 17
                                || defaultType1.getInt("itemID") == 12
                                || defaultType1.getInt("itemID") > 20) {
                            // A default type missing from the backup is added only for ids 7, 17
                            // and 12, or for any id above 20. Other missing defaults are left out.
                            combinedTypes.add(defaultType1);
                        }
                    }
                }

                // Backed-up types without a matching default are appended in backup order, so
                // every backed-up type ends up in the list. contains relies on Type.equals. Type 3
                // is upgraded here with no default, since its branch in upgradeTypeFields uses
                // neither names nor default fields.
                for (Type backedUpType : types) {
                    if (!combinedTypes.contains(backedUpType)) {
                        if (backedUpType.getInt("itemID") == 3) {
                            upgradeTypeFields(backedUpType, null, records);
                        }
                        combinedTypes.add(backedUpType);
                    }
                }

                SparseBooleanArray typeIdList = new SparseBooleanArray();
                for (Type t : combinedTypes)
                    typeIdList.put(t.getInt("itemID"), true);
                
                // Because every backed-up type is kept, a record moves to type 1 only when its
                // typeID matched no backed-up type and no added default. assignFieldIds then gives
                // ids to its fields if they have none.
                for (Record r : records) {
                    if (typeIdList.indexOfKey(r.getInt("typeID")) < 0) {
                        //record belongs to a dropped type, move it to type 1
                        r.setTypeId(1);
                        assignFieldIds(r);
                    }
                }

                // loadDefaultTypes skips ID 1, so type 1 is present only when the backup held it.
                // Otherwise the default type is appended.
                if (typeIdList.indexOfKey(1) < 0) {
                    //if type 1 doesn't exist - add the default type
                    combinedTypes.add(defaultType);
                }

                // Checks the map built from the original groups, so a group with itemID 1 anywhere
                // in the backup prevents the default group from being added.
                if (backupGroups.indexOfKey(1) < 0 ) {
                    //if group 1 doesn't exist - add the default group
                    groups.add(defaultGroup);
                }

                // Clearing and refilling keeps the caller's list object, so the caller sees the
                // merged types without a new reference.
                types.clear();
                types.addAll(combinedTypes);
                
                // Reached only when the default types loaded, so a failed load leaves the locally
                // stored types untouched.
                LocalTypeRepo.deleteAllTypes();
            }

        }

        /**
         * Parses the string resource as JSON and reads its "typesList" array. A JSONException
         * stops the loop and returns the types built so far, so the result can be partial but is
         * never null.
         */
        private static List<Type> loadDefaultTypes() {

            ArrayList<Type> defaultTypes = new ArrayList<>();

            try {
                JSONObject typesJson = new JSONObject(BaroloApplication.getInstance().getString(R.string.types));
                JSONArray typeList = typesJson.getJSONArray("typesList");
                for (int i = 0; i < typeList.length(); i++) {
                    JSONObject typeJson = typeList.getJSONObject(i);
                    // Type 1 is never taken from the resource. upgradeBackup supplies it from
                    // createDefaultType when the backup lacks it.
                    if (typeJson.getInt("ID") == 1) // skip type #1
                        continue;
                    Type type = new Type();
                    type.setItemState(Constants.ITEM_STATES.ACTIVE);
                    type.put("user", ParseUser.getCurrentUser());
                    type.setItemId(typeJson.getInt("ID"));
                    type.put("pluralName", typeJson.getString("pluralName"));
                    type.put("singularName", typeJson.getString("name"));
                    type.setIconName(typeJson.getString("icon"));
                    JSONArray fieldArray = typeJson.getJSONArray("fields");
                    List<TypeField> typeFields = new ArrayList<>();
                    for (int j = 0; j < fieldArray.length(); j++) {
                        JSONObject fieldJson = fieldArray.getJSONObject(j);
                        TypeField field = new TypeField();
                        field.fieldId = fieldJson.getInt("ID");
                        field.name = fieldJson.getString("name");
                        field.show = fieldJson.getBoolean("show");
                        String label = null;
                        // placeHolderText is optional. When it is missing, getString throws, and
                        // the field keeps whatever label TypeField starts with.
                        try {
                            label = fieldJson.getString("placeHolderText");
                        } catch (JSONException e) { }
                        if (label != null)
                         field.label = label;
                        // Any field type code above Unknown's value is stored as Unknown.
                        int type1 = fieldJson.getInt("type");
                        if (type1 > Constants.FIELD_TYPE.Unknown.value)
                            type1 = Constants.FIELD_TYPE.Unknown.value;
                        field.type = type1;
                        typeFields.add(field);
                    }
                    type.setTypeFields(typeFields);
                    defaultTypes.add(type);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return defaultTypes;
        }

        /**
         * Decrypts the record, keeps its title and parses its fields. Only fields stored without
         * ids are then numbered by position, so three such fields get ids 1, 2 and 3. The record
         * is then re-encrypted as a title plus a recordFields array.
         */
        private void assignFieldIds(Record record) {

            String strData = LocalRecord.RecordUtil.decrypt(record.getString("encryptedData"), this.encryptionKey);
            String recordName = LocalRecord.RecordUtil.extractTitle(strData);
            List<RecordField> newFields = LocalRecord.RecordUtil.parseRecordFields(strData);

            // Only the first field is inspected. If it already has an id, the record is left
            // unchanged, even if later fields have id 0.
            if (newFields.size() > 0 && newFields.get(0).fieldId == 0) { // fields without ids
                for (RecordField newField : newFields) {
                    newField.fieldId = newFields.indexOf(newField) + 1;
                }

                try {
                    JSONObject record_dict = new JSONObject();
                    JSONArray fields = new JSONArray();
                    for (RecordField newField : newFields) {
                        fields.put(newField.toJson());
                    }
                    // A null title is stored as an empty string, so the rewritten record always
                    // carries a title key.
                    record_dict.put("title", recordName == null ? "" : recordName);
                    record_dict.put("recordFields", fields);
                    record.put("encryptedData", LocalRecord.RecordUtil.encrypt(record_dict, encryptionKey));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Forces the field types that particular type ids need, adding any required field that is
         * missing. Names for added fields come from the default type's fields. Records whose
         * converted fields hold invalid dates or year-months get those values marked.
         */
        private void upgradeTypeFields(Type backedUpType, Type defaultType, List<Record> records) {

            SparseArray<TypeField> backedUpFieldsMap = null;
            List<TypeField> backedUpFields = null;
            List<TypeField> defaultTypeFields = null;

            // With a default given, the backed-up type takes the default's singular and plural
            // names, whatever it was called before.
            if (defaultType != null) {
                backedUpType.put("singularName", defaultType.getSingularName());
                backedUpType.put("pluralName", defaultType.getPluralName());
            }
            // The map is keyed by fieldId for direct lookup. If getTypeFields throws,
            // backedUpFields stays null and the method returns, though any renaming above has
            // already been applied.
            try {
                backedUpFieldsMap = new SparseArray<TypeField>();
                backedUpFields = backedUpType.getTypeFields();
                for (TypeField t : backedUpFields)
                    backedUpFieldsMap.put(t.fieldId, t);
                if (defaultType != null)
                    defaultTypeFields = defaultType.getTypeFields();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (backedUpFields == null)
                return;

            // For type 7, fields 1, 2 and 6 are forced to card number, year-month and sensitive
            // number. Missing ones are inserted at positions 0, 1 and 2 in that order, so each
            // lands right after the one before. Field 5 is retyped only if it exists.
            if (backedUpType.getInt("itemID") == 7) {

                // Field 1 -> credit card number
                TypeField typeField = backedUpFieldsMap.get(1);
                // The index is taken before the null check. When the field is absent it is -1, but
                // it goes unused because the insert path is taken instead.
                int index = backedUpFields.indexOf(typeField);
                if (typeField == null) {
                    typeField = new TypeField();
                    typeField.fieldId = 1;
                    typeField.name = Util.getFieldName(defaultTypeFields, 1);
                    typeField.type = Constants.FIELD_TYPE.CreditCard.value;
                    typeField.show = true;
                    backedUpFields.add(0, typeField);
                } else {
                    typeField.type = Constants.FIELD_TYPE.CreditCard.value;
                    backedUpFields.set(index, typeField);
                }

                // Field 2 -> year/month
                typeField = backedUpFieldsMap.get(2);
                index = backedUpFields.indexOf(typeField);
                if (typeField == null) {
                    typeField = new TypeField();
                    typeField.fieldId = 2;
                    typeField.name = Util.getFieldName(defaultTypeFields, 2);
                    typeField.type = Constants.FIELD_TYPE.YearMonth.value;
                    typeField.show = false;
                    backedUpFields.add(1, typeField);
                } else {
                    typeField.type = Constants.FIELD_TYPE.YearMonth.value;
                    backedUpFields.set(index, typeField);
                }

                // Runs after field 2 has been settled, using its id, so record values that fail
                // year-month validation are marked.
                flagInvalidYearMonths(typeField, backedUpType.getInt("itemID"), records);

                // Field 6 -> sensitive number
                typeField = backedUpFieldsMap.get(6);
                index = backedUpFields.indexOf(typeField);
                if (typeField == null) {
                    typeField = new TypeField();
                    typeField.fieldId = 6;
                    typeField.name = Util.getFieldName(defaultTypeFields, 6);
                    typeField.type = Constants.FIELD_TYPE.SensitiveNumber.value;
                    typeField.show = false;
                    backedUpFields.add(2, typeField);
                } else {
                    typeField.type = Constants.FIELD_TYPE.SensitiveNumber.value;
                    backedUpFields.set(index, typeField);
                }

                // Field 5 -> sensitive number, if present
                typeField = backedUpFieldsMap.get(5);
                index = backedUpFields.indexOf(typeField);
                if (typeField != null) {
                    typeField.type = Constants.FIELD_TYPE.SensitiveNumber.value;
                    backedUpFields.set(index, typeField);
                }

            } else if (backedUpType.getInt("itemID") == 17) {

                // URL
                TypeField typeField = backedUpFieldsMap.get(1);

                int index = backedUpFields.indexOf(typeField);
                if (typeField == null) {
                    typeField = new TypeField();
                    typeField.fieldId = 1;
                    typeField.name = Util.getFieldName(defaultTypeFields, 1);
                    typeField.type = Constants.FIELD_TYPE.URL.value;
                    typeField.show = true;
                    backedUpFields.add(0, typeField);
                } else {
                    typeField.type = Constants.FIELD_TYPE.URL.value;
                    backedUpFields.set(index, typeField);
                }

                // Username
                typeField = backedUpFieldsMap.get(2);
                index = backedUpFields.indexOf(typeField);
                if (typeField == null) {
                    typeField = new TypeField();
                    typeField.fieldId = 2;
                    typeField.name = Util.getFieldName(defaultTypeFields, 2);
                    typeField.type = Constants.FIELD_TYPE.Username.value;
                    typeField.show = true;
                    backedUpFields.add(1, typeField);
                } else {
                    typeField.type = Constants.FIELD_TYPE.Username.value;
                    backedUpFields.set(index, typeField);
                }

                // Password
                typeField = backedUpFieldsMap.get(3);
                index = backedUpFields.indexOf(typeField);
                if (typeField == null) {
                    typeField = new TypeField();
                    typeField.fieldId = 3;
                    typeField.name = Util.getFieldName(defaultTypeFields, 3);
                    typeField.type = Constants.FIELD_TYPE.Password.value;
                    typeField.show = true;
                    backedUpFields.add(2, typeField);
                } else {
                    typeField.type = Constants.FIELD_TYPE.Password.value;
                    backedUpFields.set(index, typeField);
                }

                // Field 5000 -> text without auto-correct
                typeField = backedUpFieldsMap.get(5000);
                index = backedUpFields.indexOf(typeField);
                if (typeField == null) {
                    typeField = new TypeField();
                    typeField.fieldId = 5000;
                    typeField.name = Util.getFieldName(defaultTypeFields, 5000);
                    typeField.type = Constants.FIELD_TYPE.TextNoAutoCorrect.value;
                    typeField.show = true;
                    backedUpFields.add(3, typeField);
                } else {
                    typeField.type = Constants.FIELD_TYPE.TextNoAutoCorrect.value;
                    backedUpFields.set(index, typeField);
                }

                // Field 5001 -> URL
                typeField = backedUpFieldsMap.get(5001);
                index = backedUpFields.indexOf(typeField);
                if (typeField == null) {
                    typeField = new TypeField();
                    typeField.fieldId = 5001;
                    typeField.name = Util.getFieldName(defaultTypeFields, 5001);
                    typeField.type = Constants.FIELD_TYPE.URL.value;
                    typeField.show = true;
                    backedUpFields.add(4, typeField);
                } else {
                    typeField.type = Constants.FIELD_TYPE.URL.value;
                    backedUpFields.set(index, typeField);
                }

            } else if (backedUpType.getInt("itemID") == 13) {

                // Alphanumeric field 5 -> phone number
                TypeField typeField = backedUpFieldsMap.get(5);
                int index = backedUpFields.indexOf(typeField);
                if ((typeField != null) && (typeField.type == Constants.FIELD_TYPE.AlphaNumeric.value)) {
                    typeField.type = Constants.FIELD_TYPE.PhoneNumber.value;
                    backedUpFields.set(index, typeField);
                }

            } else if (backedUpType.getInt("itemID") == 14) {

                // Types 14, 15, 10, 11, 20 and 3 each convert one field (ids 2, 3, 4, 3, 7 and 1
                // respectively) to Date, and only when that field is plain Text. Each conversion
                // also checks the stored record values.
                TypeField typeField = backedUpFieldsMap.get(2);
                int index = backedUpFields.indexOf(typeField);
                if (typeField != null && typeField.type == Constants.FIELD_TYPE.Text.value) {
                    convertFieldToDate(index, typeField, backedUpFields, backedUpType.getInt("itemID"), records);
                }

            } else if (backedUpType.getInt("itemID") == 15) {

                TypeField typeField = backedUpFieldsMap.get(3);
                int index = backedUpFields.indexOf(typeField);
                if (typeField != null && typeField.type == Constants.FIELD_TYPE.Text.value) {
                    convertFieldToDate(index, typeField, backedUpFields, backedUpType.getInt("itemID"), records);
                }

            } else if (backedUpType.getInt("itemID") == 9) {

                // Username field 2 -> phone number
                TypeField typeField = backedUpFieldsMap.get(2);
                int index = backedUpFields.indexOf(typeField);
                if ((typeField != null) && (typeField.type == Constants.FIELD_TYPE.Username.value)) {
                    typeField.type = Constants.FIELD_TYPE.PhoneNumber.value;
                    backedUpFields.set(index, typeField);
                }

            } else if (backedUpType.getInt("itemID") == 10) {

                TypeField typeField = backedUpFieldsMap.get(4);
                int index = backedUpFields.indexOf(typeField);
                if (typeField != null && typeField.type == Constants.FIELD_TYPE.Text.value) {
                    convertFieldToDate(index, typeField, backedUpFields, backedUpType.getInt("itemID"), records);
                }

            } else if (backedUpType.getInt("itemID") == 11) {

                TypeField typeField = backedUpFieldsMap.get(3);
                int index = backedUpFields.indexOf(typeField);
                if (typeField != null && typeField.type == Constants.FIELD_TYPE.Text.value) {
                    convertFieldToDate(index, typeField, backedUpFields, backedUpType.getInt("itemID"), records);
                }

            } else if (backedUpType.getInt("itemID") == 20) {

                TypeField typeField = backedUpFieldsMap.get(7);
                int index = backedUpFields.indexOf(typeField);
                if (typeField != null && typeField.type == Constants.FIELD_TYPE.Text.value) {
                    convertFieldToDate(index, typeField, backedUpFields, backedUpType.getInt("itemID"), records);
                }

            } else if (backedUpType.getInt("itemID") == 3) {

                TypeField typeField = backedUpFieldsMap.get(1);
                int index = backedUpFields.indexOf(typeField);
                if (typeField != null && typeField.type == Constants.FIELD_TYPE.Text.value) {
                    convertFieldToDate(index, typeField, backedUpFields, backedUpType.getInt("itemID"), records);
                }

            } else {

                // For every other type, each sensitive field is retyped. Text, TextNoAutoCorrect
                // and AlphaNumeric fields become Password, Number fields become SensitiveNumber,
                // and other types keep their type.
                for (TypeField field : backedUpFields) {
                    if (field.sensitive) {
                        int index = backedUpFields.indexOf(field);
                        Constants.FIELD_TYPE currentType = Constants.FIELD_TYPE.fieldTypeFromValue(field.type);
                        if (currentType == Constants.FIELD_TYPE.Text || currentType == Constants.FIELD_TYPE.TextNoAutoCorrect 
                                || currentType == Constants.FIELD_TYPE.AlphaNumeric) {
                            field.type = Constants.FIELD_TYPE.Password.value;
                        } else if (currentType == Constants.FIELD_TYPE.Number) {
                            field.type = Constants.FIELD_TYPE.SensitiveNumber.value;
                        }
                        backedUpFields.set(index, field);
                    }
                }

            }
            // Writes the edited list back to the type. This is needed for the inserted fields and
            // retyped entries to be stored on it.
            backedUpType.setTypeFields(backedUpFields);
        }

        /**
         * Sets the field to Date, then scans every record of typeId. Each non-empty value of that
         * field that fails date validation is prefixed with "!", and only records with at least
         * one marked value are re-encrypted.
         */
        private void convertFieldToDate(int index, TypeField field, List<TypeField> fields,
                                               int typeId, List<Record> records) {
            field.type = Constants.FIELD_TYPE.Date.value;
            fields.set(index, field);
            for (Record r : records) {
                boolean shouldFlagFieldData = false;
                if (r.getInt("typeID") == typeId) {
                    String decryptedData = LocalRecord.RecordUtil.decrypt(r.getString("encryptedData"), encryptionKey);
                    String title = LocalRecord.RecordUtil.extractTitle(decryptedData);
                    List<RecordField> recordFields = LocalRecord.RecordUtil.parseRecordFields(decryptedData);
                    for (RecordField recordField : recordFields) {
                        if (recordField.fieldId == field.fieldId && recordField.value.length() > 0) {
                            // Dashes are turned into slashes only for the check. The stored value
                            // keeps its dashes, so "12-x-2" that fails becomes "!12-x-2".
                            String val = recordField.value.replaceAll("\\-", "/");
                            if (!ValidatorFactory.getValidator(Constants.FIELD_TYPE.Date).validate(val)) {
                                recordField.value = "!" + recordField.value;
                                shouldFlagFieldData = true;
                            }
                        }
                    }
                    if (shouldFlagFieldData) {
                        try {
                            JSONObject record_dict = new JSONObject();

                            JSONArray fieldArray = new JSONArray();
                            for (RecordField f : recordFields) {
                                fieldArray.put(f.toJson());
                            }
                            record_dict.put("title", title);
                            record_dict.put("recordFields", fieldArray);
                            r.put("encryptedData", LocalRecord.RecordUtil.encrypt(record_dict, encryptionKey ));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Works like convertFieldToDate but with the YearMonth validator and no dash replacement.
         * The caller has already set the field's type.
         */
        private void flagInvalidYearMonths(TypeField field, int typeId, List<Record> records) {

            for (Record r : records) {
                boolean shouldFlagFieldData = false;
                if (r.getInt("typeID") == typeId) {
                    String decryptedData = LocalRecord.RecordUtil.decrypt(r.getString("encryptedData"), encryptionKey);
                    String title = LocalRecord.RecordUtil.extractTitle(decryptedData);
                    List<RecordField> recordFields = LocalRecord.RecordUtil.parseRecordFields(decryptedData);
                    for (RecordField recordField : recordFields) {
                        if (recordField.fieldId == field.fieldId && recordField.value.length() > 0) {
                            if (!ValidatorFactory.getValidator(Constants.FIELD_TYPE.YearMonth).validate(recordField.value)) {
                                shouldFlagFieldData = true;
                                recordField.value = "!" + recordField.value;
                            }
                        }
                    }
                    if (shouldFlagFieldData) {
                        try {
                            JSONObject record_dict = new JSONObject();
                            JSONArray fieldArray = new JSONArray();
                            for (RecordField f : recordFields) {
                                fieldArray.put(f.toJson());
                            }
                            record_dict.put("title", title);
                            record_dict.put("recordFields", fieldArray);
                            r.put("encryptedData", LocalRecord.RecordUtil.encrypt(record_dict, encryptionKey));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * For each type, ids are first computed and stored on its fields. Every record of that
         * type then has its fields renumbered by position against that mapping and is
         * re-encrypted. This runs for every matching record, even when no id changes.
         */
        public final void remapFieldIds(List<Type> types, List<Record> records) {

            for (Type t : types) {
                List<Integer> fieldMapping = computeFieldIds(t);
                for (Record r : records) {
                    if (r.getInt("typeID") == t.getInt("itemID")) {
                        String strData = LocalRecord.RecordUtil.decrypt(r.getString("encryptedData"), encryptionKey);
                        List<RecordField> newFields = LocalRecord.RecordUtil.parseRecordFields(strData);
                        String recordName = LocalRecord.RecordUtil.extractTitle(strData);
                        for (RecordField field : newFields) {
                            int index = newFields.indexOf(field);
                            if (index < fieldMapping.size()) {
                                field.fieldId = fieldMapping.get(index);
                            } else {
                                // Fields beyond the mapping get consecutive ids after the largest
                                // mapped id. With mapping [1, 2, 3] and five record fields, the
                                // fields at index 3 and 4 get 4 + 3 - 3 = 4 and 4 + 4 - 3 = 5.
                                field.fieldId = nextFreeId(fieldMapping, 1) + index - fieldMapping.size();
                            }
                        }

                        try {
                            JSONObject record_dict = new JSONObject();

                            JSONArray fieldArray = new JSONArray();
                            for (RecordField f : newFields) {
                                fieldArray.put(f.toJson());
                            }
                            // When extractTitle yields null, JSONObject.put with a null value
                            // leaves no title key, unlike assignFieldIds, which stores an empty
                            // string.
                            record_dict.put("title", recordName);
                            record_dict.put("recordFields", fieldArray);
                            r.put("encryptedData", LocalRecord.RecordUtil.encrypt(record_dict, encryptionKey));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Returns the new ids in field order and also writes each one onto its field. For types 17
         * and 7, fields of certain kinds claim fixed ids, and every other field takes the next
         * free id from 6 or 7. For other types, fields are numbered 1, 2, 3 by position. For
         * example, type 17 with URL, Username, Password and Text fields yields [1, 2, 3, 6].
         */
        private static List<Integer> computeFieldIds(Type type) {
            List<Integer> newFieldIds = new ArrayList<>();
            try {
                List<TypeField> fields = type.getTypeFields();
                int lastId = 1;
                int i = 0;
                for (TypeField f : fields) {
                    Constants.FIELD_TYPE fieldType = Constants.FIELD_TYPE.fieldTypeFromValue(f.type);
                    int requestedFieldId = -1;
                    int nextFreeId = -1;
                    i++;
                    if (type.getInt("itemID") == 17) {
                        if (fieldType == Constants.FIELD_TYPE.URL) {
                            requestedFieldId = 1;
                        } else if (fieldType == Constants.FIELD_TYPE.Username) {
                            requestedFieldId = 2;
                        } else if (fieldType == Constants.FIELD_TYPE.Password) {
                            requestedFieldId = 3;
                        }
                        nextFreeId = 6;
                    } else if (type.getInt("itemID") == 7) {
                        if (fieldType == Constants.FIELD_TYPE.AlphaNumeric) {
                            requestedFieldId = 1;
                        } else if (fieldType == Constants.FIELD_TYPE.Text) {
                            requestedFieldId = 2;
                        } else if (fieldType == Constants.FIELD_TYPE.Number) {
                            requestedFieldId = 6;
                        }
                        nextFreeId = 7;
                    }
                    // A fixed id is used only once. A second URL field in type 17 finds 1 already
                    // taken and falls back to the next free id from 6. For types other than 7 and
                    // 17, nextFreeId is -1, so the positional lastId is used.
                    if ((requestedFieldId > 0) && (!newFieldIds.contains(requestedFieldId)))
                        lastId = requestedFieldId;
                    else
                        if (nextFreeId != -1)
                            lastId = nextFreeId(newFieldIds, nextFreeId);
                    newFieldIds.add(lastId);
                    f.fieldId = lastId;
                    fields.set(i - 1, f);
                    // by default the next field takes its 1-based position as id
                    lastId = i + 1;
                }
                type.setTypeFields(fields);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return newFieldIds;
        }

        /**
         * Returns the larger of proposedId and one more than the largest id in the list. For
         * example, [1, 2, 3] with 6 gives 6, and [1, 2, 6] with 6 gives 7.
         */
        private static int nextFreeId(List<Integer> fieldIds, int proposedId) {
            int index = proposedId;
            for (Integer id : fieldIds) {
                if (id >= index)
                    index = id + 1;
            }
            return index;
        }
        
        /**
         * Returns true only when the first type that has fields has id 0 on its first field. Null
         * or empty input, types without fields, or any exception give false.
         */
        public static boolean needsMigration( List<Type> types ) {
            
            try{
                if (types != null) {
                    if (types.size() > 0) { // a type exists, check type fields
                        for (Type type : types) {
                            List<TypeField> fields = type.getTypeFields();
                            // Returns as soon as a type with fields is found, so later types are
                            // never examined.
                            if (fields.size() > 0)
                                return fields.get(0).fieldId == 0; // fields without ids, backup needs migrating
                        }
                    }
                }
            }catch(Exception e){
                LogUtil.logVerbose(e.getMessage());
            }
            
            return false;
        }

    }

}
