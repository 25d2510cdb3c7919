/*
 * Keeps a local Realm copy of the current Parse user's records. It turns cloud Record objects into
 * LocalRecord rows with their attachments, changes their state, favorite, ignored and date fields,
 * and answers the list and count queries built on those rows. Every query filters the "user" field
 * by ParseUser.getCurrentUser().getObjectId(), so a current user must exist before any call. Most
 * public methods open the default Realm, run their own transaction, close the Realm, and return
 * detached copies from copyFromRealm. saveRecords, resetObjectIds, findRecord and
 * existsDeletedWithIcon work on a Realm that the caller passes in and leave it open. Inserts and
 * updates decrypt encryptedData with the key from Util.getHeuristicsPrefix to derive the stored
 * title, the summary and the login, password and credit-card flags.
 */
package com.jalrator.barolo.localdb.repo;

import android.content.Context;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.localdb.model.LocalAttachment;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.records.model.field.CustomRecordField;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Realm;
import io.realm.RealmList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Almost every method is static; getRecentRecords and the private isValidDate are instance methods
 * because they use the instance fields dateFormat and nameComparator.
 */
public class LocalRecordRepo implements ILocalRecordRepo {

    /**
     * Inserts or updates one cloud Record inside a single transaction on the default Realm. An
     * existing row goes through updateRecord, which can leave the row untouched when the stored
     * copy is newer. A new row copies every field and calls updateCreatedDate, updateModifiedDate
     * and updateModifiedAt when the cloud dates are missing.
     */
    public static void saveRecord(Record record) {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();

        // findRecord returns a detached copy and is used here only for the null check;
        // updateRecord queries the managed row itself within the same transaction.
        LocalRecord existingLocalRecord = findRecord(realm, record.getInt("itemID"));
        if (existingLocalRecord != null)
        {
            updateRecord(realm, record);
        }
        else
        {
            LocalRecord localRecord = realm.createObject(LocalRecord.class);

            localRecord.setItemId(record.getInt("itemID"));
            localRecord.setGroupId(record.getInt("groupID"));
            localRecord.setTypeId(record.getInt("typeID"));
            // The record must carry a "user" ParseUser; its objectId becomes the row's user id,
            // which the queries in this class filter on.
            localRecord.setUserId(record.getParseUser("user").getObjectId());
            localRecord.setEncryptedData(record.getString("encryptedData"));
            localRecord.setNoteData(record.getNoteData());
            localRecord.setEncryptedExtraData(record.getEncryptedExtraData());

            if (record.has("packageName") && record.getPackageName() != null) {
                localRecord.setPackageName(record.getPackageName());
            }

            localRecord.setFavorite(record.getBoolean("favorite"));
            localRecord.setIgnored(record.getBoolean("ignored"));
            localRecord.setItemState(record.getItemState());
            localRecord.setDisplayInAppleWatch(record.getBoolean("displayInAppleWatch"));

            if (record.getObjectId() != null) {
                localRecord.setObjectId(record.getObjectId());
            }
            else {
                // "-1" is the objectId stored when the cloud object has none;
                // getRecordsModifiedAfter returns rows with this value whatever their dates, and
                // resetObjectIds writes the same value.
                localRecord.setObjectId("-1");
            }
            if (record.getCreateDate() != null) {
                localRecord.setCreateDate(record.getCreateDate());
            }
            else {
                localRecord.updateCreatedDate();
            }
            if (record.getModifiedDate() != null) {
                localRecord.setModifiedDate(record.getModifiedDate());
                // Both fields receive the same cloud value: updateRecord compares against
                // modifiedDate, while getRecordsModifiedAfter compares against modifiedAt.
                localRecord.setModifiedAt(record.getModifiedDate());
            }
            else {
                localRecord.updateModifiedDate();
                localRecord.updateModifiedAt();
            }
            if (record.getLastUsedDate() != null) {
                localRecord.setLastUsedDate(record.getLastUsedDate());
            }
            if (record.has("passwordChangedDate") && record.getPasswordChangedDate() != null) {
                localRecord.setPasswordChangedDate(record.getPasswordChangedDate());
            }
            if (record.has("iconName") && record.getIconName() != null)
                localRecord.setIconName(record.getIconName());

            // The title and the summary both come from decrypting encryptedData with the prefix
            // key, so that key must be available before a record is saved.
            localRecord.setTitleName(buildEncryptedDataString(record));
            localRecord.setSummary(buildRecordSummary(record));

            // Must come after setEncryptedData and setTypeId, because it decrypts the stored data
            // and looks up the record's type by typeId.
            updateRecordFlags(realm, localRecord);

            // If reading the attachments fails, the record is kept and only the stack trace is printed.
            try {
                List<Attachment> attachments = record.getList("attachments");
                RealmList<LocalAttachment> localAttachments = new RealmList<LocalAttachment>();

                // With no attachments, setAttachments is never called on this path, so the new
                // row's attachment list stays as it was created.
                if (attachments != null && attachments.size() > 0) {

                    for (Attachment attachment : attachments) {

                        // copyToRealm returns the managed copy; the setters that follow change
                        // that copy, not the object produced by toLocalAttachment.
                        LocalAttachment localAttachment = realm.copyToRealm(attachment.toLocalAttachment());
                        localAttachment.setAttachmentFileName(attachment.getAttachmentFileName());
                        localAttachment.setType(attachment.getString("type"));
                        // An attachment without a user throws here. The catch below then stops the
                        // attachment loop and setAttachments is skipped, while the record itself
                        // is still committed.
                        localAttachment.setUserId(attachment.getParseUser("user").getObjectId());

                        if (attachment.getObjectId() != null) {
                            localAttachment.setObjectId(attachment.getObjectId());
                        }
                        else {
                            localAttachment.setObjectId("-1");
                        }

                        localAttachments.add(localAttachment);
                    }
                    localRecord.setAttachments(localAttachments);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // commit changes
        Util.updateLocalChangeDates();
        // updateLocalChangeDates has run while the transaction is open. Commit comes next, and
        // close() then releases the Realm instance opened at the start of the method.
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Decrypts encryptedData with the prefix key and keeps only the part returned by extractTitle;
     * the result is stored as titleName, which the name sort and getLoginTypeRecords order by.
     */
    private static String buildEncryptedDataString(Record record) {
        String md5Key = Util.getHeuristicsPrefix(BaroloApplication.getInstance());

        String recordData = record.getString("encryptedData");
        recordData = LocalRecord.RecordUtil.decrypt(recordData, md5Key);
        recordData = LocalRecord.RecordUtil.extractTitle(recordData);

        return recordData;
    }

    /**
     * Writes isLogin, isCreditCard and hasPassword on a managed row, so it must run inside an open
     * transaction. It compares each parsed record field with each field of the record's type,
     * found through findTypeCopy, and then checks each custom field's own type. All six helper
     * booleans start false and only ever switch to true.
     */
    private static void updateRecordFlags(Realm realm, LocalRecord localRecord) {
        String md5Key = Util.getHeuristicsPrefix(BaroloApplication.getInstance());
        LocalType localType = LocalTypeRepo.findTypeCopy(realm, localRecord.getTypeId());
        List<TypeField> typeFields = null;

        if (localType != null) {
            typeFields = localType.getTypeFields();
        }

        List<RecordField> recordFields = null;
        List<CustomRecordField> customRecordFields = null;

        // If decrypt throws, both lists stay null and every flag is stored false. If only
        // parseCustomFields throws, the record fields that were already parsed still count.
        try {
            String decryptedData = LocalRecord.RecordUtil.decrypt(localRecord.getEncryptedData(), md5Key);
            recordFields = LocalRecord.RecordUtil.parseRecordFields(decryptedData);
            customRecordFields = LocalRecord.RecordUtil.parseCustomFields(decryptedData);
        }catch (Exception e){
            LogUtil.logError(e.getMessage());
        }

        boolean isLogin = false;
        boolean hasUsername = false;
        boolean hasPassword = false;
        boolean hasSensitiveNumber = false;
        boolean isCreditCard = false;
        boolean hasExpirationDate =false;

        // A record field counts only when a type field with the same fieldId has the matching
        // type. For each pair, the first matching branch of the else-if chain wins.
        if (recordFields != null && typeFields != null) {
            for (RecordField recordField : recordFields) {
                for (TypeField typeField : typeFields) {
                    // A type field with fieldId 5000 sets isLogin on every pass of the inner loop,
                    // whatever the ids are. It takes effect as soon as the record has at least one
                    // parsed field.
                    if ((recordField.fieldId == typeField.fieldId && typeField.type == Constants.FIELD_TYPE.URL.value) || typeField.fieldId == 5000) {
                        isLogin = true;
                    } else if (recordField.fieldId == typeField.fieldId && typeField.type == Constants.FIELD_TYPE.Password.value) {
                        hasPassword = true;
                    }else if (recordField.fieldId == typeField.fieldId && typeField.type == Constants.FIELD_TYPE.Username.value) {
                                hasUsername = true;
                    } else if (typeField.fieldId == recordField.fieldId && typeField.type == Constants.FIELD_TYPE.CreditCard.value) {
                        isCreditCard = true;
                    } else if (typeField.fieldId == recordField.fieldId && typeField.type == Constants.FIELD_TYPE.YearMonth.value) {
                        hasExpirationDate = true;
                    } else if (typeField.fieldId == recordField.fieldId && typeField.type == Constants.FIELD_TYPE.SensitiveNumber.value) {
                        hasSensitiveNumber = true;
                    }
                }
            }
        }

        // Custom fields carry their own type, so they need no type lookup; they raise the same six
        // booleans.
        if (customRecordFields != null) {
            for (CustomRecordField customRecordField : customRecordFields) {
                if (customRecordField.type == Constants.FIELD_TYPE.URL.value) {
                    isLogin = true;
                } else if (customRecordField.type == Constants.FIELD_TYPE.Password.value) {
                    hasPassword = true;
                } else if (customRecordField.type == Constants.FIELD_TYPE.Username.value) {
                    hasUsername = true;
                } else if (customRecordField.type == Constants.FIELD_TYPE.CreditCard.value) {
                    isCreditCard = true;
                } else if (customRecordField.type == Constants.FIELD_TYPE.YearMonth.value) {
                    hasExpirationDate = true;
                } else if (customRecordField.type == Constants.FIELD_TYPE.SensitiveNumber.value) {
                    hasSensitiveNumber = true;
                }
            }
        }

        // Example: URL and Password are present but Username is missing. isLogin becomes true
        // here, so hasPassword is stored true while the stored isLogin is false. Adding a Username
        // makes both true.
        isLogin = isLogin & hasPassword;
        localRecord.setIsLogin(isLogin & hasUsername);
        // A credit card needs all three kinds, CreditCard, SensitiveNumber and YearMonth; if any
        // one is missing, false is stored.
        localRecord.setIsCreditCard(isCreditCard & hasSensitiveNumber & hasExpirationDate);
        localRecord.setHasPassword(isLogin);

    }

    /**
     * Same insert-or-update logic as saveRecord, applied to the whole list between a single
     * realm.beginTransaction() and realm.commitTransaction(). The callback may be null and is called only after close().
     */
    public static void saveAllRecords(List<Record> records, OnSaveAllRecordsCallback callback) {
        // All new and updated rows from the list become visible together at the single
        // commitTransaction.
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();

        // With duplicate itemIDs in the list, the first occurrence inserts a row. Later
        // occurrences find that uncommitted row through findRecord in the same transaction and go
        // through updateRecord.
        for (Record record : records)
        {
            LocalRecord existingLocalRecord = findRecord(realm, record.getInt("itemID"));
            if (existingLocalRecord != null)
            {
                updateRecord(realm, record);
            }
            else
            {
                LocalRecord localRecord = realm.createObject(LocalRecord.class);

                localRecord.setItemId(record.getInt("itemID"));
                localRecord.setGroupId(record.getInt("groupID"));
                localRecord.setTypeId(record.getInt("typeID"));
                localRecord.setUserId(record.getParseUser("user").getObjectId());
                localRecord.setEncryptedData(record.getString("encryptedData"));
                localRecord.setNoteData(record.getNoteData());
                localRecord.setEncryptedExtraData(record.getEncryptedExtraData());

                if (record.has("packageName") && record.getPackageName() != null) {
                    localRecord.setPackageName(record.getPackageName());
                }

                localRecord.setFavorite(record.getBoolean("favorite"));
                localRecord.setIgnored(record.getBoolean("ignored"));
                localRecord.setItemState(record.getItemState());
                localRecord.setDisplayInAppleWatch(record.getBoolean("displayInAppleWatch"));

                if (record.getObjectId() != null) {
                    localRecord.setObjectId(record.getObjectId());
                }
                else {
                    localRecord.setObjectId("-1");
                }
                if (record.getCreateDate() != null) {
                    localRecord.setCreateDate(record.getCreateDate());
                }
                else {
                    localRecord.updateCreatedDate();
                }
                if (record.getModifiedDate() != null) {
                    localRecord.setModifiedDate(record.getModifiedDate());
                    localRecord.setModifiedAt(record.getModifiedDate());
                }
                else {
                    localRecord.updateModifiedDate();
                    localRecord.updateModifiedAt();
                }
                if (record.getLastUsedDate() != null) {
                    localRecord.setLastUsedDate(record.getLastUsedDate());
                }
                if (record.has("passwordChangedDate") && record.getPasswordChangedDate() != null) {
                    localRecord.setPasswordChangedDate(record.getPasswordChangedDate());
                }
                if (record.has("iconName") && record.getIconName() != null)
                    localRecord.setIconName(record.getIconName());

                localRecord.setTitleName(buildEncryptedDataString(record));
                localRecord.setSummary(buildRecordSummary(record));

                updateRecordFlags(realm, localRecord);

                try {
                    List<Attachment> attachments = record.getList("attachments");
                    RealmList<LocalAttachment> localAttachments = new RealmList<LocalAttachment>();

                    if (attachments != null && attachments.size() > 0) {

                        for (Attachment attachment : attachments) {

                            LocalAttachment localAttachment = realm.copyToRealm(attachment.toLocalAttachment());
                            localAttachment.setAttachmentFileName(attachment.getAttachmentFileName());
                            localAttachment.setType(attachment.getString("type"));
                            localAttachment.setUserId(attachment.getParseUser("user").getObjectId());

                            if (attachment.getObjectId() != null) {
                                localAttachment.setObjectId(attachment.getObjectId());
                            }
                            else {
                                localAttachment.setObjectId("-1");
                            }

                            localAttachments.add(localAttachment);
                        }
                        localRecord.setAttachments(localAttachments);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        // commit changes
        Util.updateLocalChangeDates();
        realm.commitTransaction();
        realm.close();

        if (callback != null) {
            callback.onAllRecordsSaved();
        }

    }

    /**
     * Runs on the caller's realm. It does not call beginTransaction, commitTransaction, close or updateLocalChangeDates; the
     * caller handles all of these.
     */
    public static void saveRecords(Realm realm, List<Record> records) {
        // No transaction is opened here, so createObject and the setters throw unless the caller
        // has already called beginTransaction on this realm.
        for (Record record : records)
        {
            LocalRecord existingLocalRecord = findRecord(realm, record.getInt("itemID"));
            if (existingLocalRecord != null)
            {
                updateRecord(realm, record);
            }
            else
            {
                LocalRecord localRecord = realm.createObject(LocalRecord.class);

                localRecord.setItemId(record.getInt("itemID"));
                localRecord.setGroupId(record.getInt("groupID"));
                localRecord.setTypeId(record.getInt("typeID"));
                localRecord.setUserId(record.getParseUser("user").getObjectId());
                localRecord.setEncryptedData(record.getString("encryptedData"));
                localRecord.setNoteData(record.getNoteData());
                localRecord.setEncryptedExtraData(record.getEncryptedExtraData());

                if (record.has("packageName") && record.getPackageName() != null) {
                    localRecord.setPackageName(record.getPackageName());
                }

                localRecord.setFavorite(record.getBoolean("favorite"));
                localRecord.setIgnored(record.getBoolean("ignored"));
                localRecord.setItemState(record.getItemState());
                localRecord.setDisplayInAppleWatch(record.getBoolean("displayInAppleWatch"));

                if (record.getObjectId() != null) {
                    localRecord.setObjectId(record.getObjectId());
                }
                else {
                    localRecord.setObjectId("-1");
                }
                if (record.getCreateDate() != null) {
                    localRecord.setCreateDate(record.getCreateDate());
                }
                else {
                    localRecord.updateCreatedDate();
                }
                if (record.getModifiedDate() != null) {
                    localRecord.setModifiedDate(record.getModifiedDate());
                    localRecord.setModifiedAt(record.getModifiedDate());
                }
                else {
                    localRecord.updateModifiedDate();
                    localRecord.updateModifiedAt();
                }
                if (record.getLastUsedDate() != null) {
                    localRecord.setLastUsedDate(record.getLastUsedDate());
                }
                if (record.has("passwordChangedDate") && record.getPasswordChangedDate() != null) {
                    localRecord.setPasswordChangedDate(record.getPasswordChangedDate());
                }
                if (record.has("iconName") && record.getIconName() != null)
                    localRecord.setIconName(record.getIconName());

                localRecord.setTitleName(buildEncryptedDataString(record));
                localRecord.setSummary(buildRecordSummary(record));

                updateRecordFlags(realm, localRecord);

                try {
                    List<Attachment> attachments = record.getList("attachments");
                    RealmList<LocalAttachment> localAttachments = new RealmList<LocalAttachment>();

                    if (attachments != null && attachments.size() > 0) {

                        for (Attachment attachment : attachments) {

                            LocalAttachment localAttachment = realm.copyToRealm(attachment.toLocalAttachment());
                            localAttachment.setAttachmentFileName(attachment.getAttachmentFileName());
                            localAttachment.setType(attachment.getString("type"));
                            localAttachment.setUserId(attachment.getParseUser("user").getObjectId());

                            if (attachment.getObjectId() != null) {
                                localAttachment.setObjectId(attachment.getObjectId());
                            }
                            else {
                                localAttachment.setObjectId("-1");
                            }

                            localAttachments.add(localAttachment);
                        }
                        localRecord.setAttachments(localAttachments);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Builds the summary from the title, the parsed standard and custom fields, and the decrypted
     * encryptedExtraData. encryptedData is decrypted again for each piece. A null key or a null
     * record returns an empty string.
     */
    private static String buildRecordSummary(Record rec) {
        String key = Util.getHeuristicsPrefix(BaroloApplication.getInstance());
        if (key != null && rec != null) {
            String decryptedData = LocalRecord.RecordUtil.extractTitle(LocalRecord.RecordUtil.decrypt(rec.getString("encryptedData"), key));
            String fields = LocalRecord.RecordUtil.decrypt(rec.getString("encryptedData"), key);

            List<RecordField> recordFields = LocalRecord.RecordUtil.parseRecordFields(fields);
            List<CustomRecordField> customRecordFields = LocalRecord.RecordUtil.parseCustomFields(LocalRecord.RecordUtil.decrypt(rec.getString("encryptedData"), key));
            // Null or empty extra data gives an empty string; otherwise the string's bytes go
            // through AES256Native.decrypt with the same key, and a String is built from the
            // result.
            String attachmentsString = (rec.getEncryptedExtraData() == null || rec.getEncryptedExtraData().equals("")) ? "" : new String(AES256Native.decrypt(rec.getEncryptedExtraData().getBytes(), key));
            return Util.buildSummary(decryptedData, attachmentsString, recordFields, customRecordFields, key);
        }

        return "";
    }

    /**
     * Deletes every LocalRecord row of the current user, and then every LocalAttachment row of
     * that user. Only the files on disk are filtered by date, through Util.deleteFileIfOlder. The
     * paths are read from the attachment rows, so the files are handled before those rows are
     * deleted.
     */
    public static void deleteAttachmentFilesBefore(Context context, Date date){
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();

        realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .findAll()
                .deleteAllFromRealm();

        RealmResults<LocalAttachment> localAttachments =
                realm.where(LocalAttachment.class)
                        .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                        .findAll();
        for (LocalAttachment localAttachment: localAttachments)
        {
            Util.deleteFileIfOlder(localAttachment.getFilePath(context),date);
            Util.deleteFileIfOlder(localAttachment.getThumbnailPath(context),date);
        }

        // Every attachment row of the user is deleted here, including rows whose files were newer
        // than date and were kept on disk.
        localAttachments.deleteAllFromRealm();

        realm.commitTransaction();
        realm.close();
    }

    /**
     * Marks the row PERMANENTLY_DELETED instead of removing it. The row stays in Realm with fresh
     * modified dates, and getModifiedRecords(true) and existsDeletedWithIcon skip it. The callback
     * may be null.
     */
    public static void permanentlyDeleteRecord(int itemId, OnDeleteRecordCallback callback) {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        // find the object
        final LocalRecord result = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemID", itemId)
                .findFirst();
        // update fields if object is found
        if (result != null)
        {
            result.setItemState(Constants.ITEM_STATES.PERMANENTLY_DELETED);
            result.updateModifiedDate();
            result.updateModifiedAt();
            Util.updateLocalChangeDates();
            realm.commitTransaction();

            if (callback != null) {
                callback.onRecordDeleted();
            }
        }
        else
        {
            // cancelTransaction ends the transaction opened above without writing anything before
            // close() runs.
            realm.cancelTransaction(); // roll back the transaction
            if (callback != null) {
                callback.onRecordDeleteFailed("Invalid ID value");
            }
        }

        realm.close();
    }

    /**
     * Only rows that are DELETED_RECOVERABLE and have the given typeID move to
     * PERMANENTLY_DELETED; active rows of that type are left alone. When nothing matches, the
     * commit writes nothing and no change dates are updated.
     */
    public static void permanentlyDeleteByType(int recordType){

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        RealmQuery<LocalRecord> recordsToDelete = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemState", Constants.ITEM_STATES.DELETED_RECOVERABLE.value)
                .equalTo("typeID", recordType)
                ;

        RealmResults<LocalRecord> recordsToDeleteResult = recordsToDelete.findAll();

        // Each matched row gets a new modifiedDate and modifiedAt before its state changes, so
        // getRecordsModifiedAfter picks it up for any earlier date.
        for (LocalRecord localRecord : recordsToDeleteResult) {

            // Each record gets a fresh modified date, and updateLocalChangeDates is called once per
            // record.
            localRecord.setModifiedDate(new Date());
            localRecord.updateModifiedAt();
            Util.updateLocalChangeDates();

            localRecord.setItemState(Constants.ITEM_STATES.PERMANENTLY_DELETED);
        }

        realm.commitTransaction();
        realm.close();

    }

    /**
     * The query does not filter on itemState, so a row in any state is set back to ACTIVE,
     * including PERMANENTLY_DELETED. The callback may be null.
     */
    public static void restoreRecord(int itemId, OnSaveRecordCallback callback) {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        // find the object
        final LocalRecord result = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemID", itemId)
                .findFirst();
        // update fields if object is found
        if (result != null)
        {
            result.setItemState(Constants.ITEM_STATES.ACTIVE);
            result.updateModifiedDate();
            result.updateModifiedAt();
            Util.updateLocalChangeDates();
            realm.commitTransaction();

            if (callback != null) {
                callback.onRecordSaved();
            }
        }
        else
        {
            realm.cancelTransaction(); // roll back the transaction
            if (callback != null) {
                callback.onRecordSaveFailed("Invalid ID value");
            }
        }

        realm.close();
    }

    /**
     * Soft delete: the row moves to DELETED_RECOVERABLE. From there restoreRecord can bring it
     * back, and permanentlyDeleteByType can finish it. The callback is called with no null check,
     * so it must not be null.
     */
    public static void deleteRecord(int itemId, OnDeleteRecordCallback callback) {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        // find the object
        final LocalRecord result = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemID", itemId)
                .findFirst();
        // update fields if object is found
        if (result != null)
        {
            result.setItemState(Constants.ITEM_STATES.DELETED_RECOVERABLE);
            result.updateModifiedDate();
            result.updateModifiedAt();
            Util.updateLocalChangeDates();
            realm.commitTransaction();
            callback.onRecordDeleted();
        }
        else
        {
            realm.cancelTransaction(); // roll back the transaction
            callback.onRecordDeleteFailed("Invalid ID value");
        }

        realm.close();
    }

    /**
     * Flips favorite and also sets lastUsedDate to now, which makes an active row eligible for
     * getRecentRecords. The callback must not be null.
     */
    public static void toggleFavorite(int itemId, OnChangeRecordCallback callback) {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        // find the object
        final LocalRecord result = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemID", itemId)
                .findFirst();
        // update fields if object is found
        if (result != null)
        {
            result.setFavorite(!result.isFavorite());
            result.setLastUsedDate(new Date());
            result.updateModifiedDate();
            result.updateModifiedAt();
            Util.updateLocalChangeDates();
            realm.commitTransaction();
            callback.onRecordChanged();
        }
        else
        {
            realm.cancelTransaction(); // roll back the transaction
            callback.onRecordChangeFailed("Invalid ID value");
        }

        realm.close();
    }

    /**
     * Only lastUsedDate changes. modifiedDate and modifiedAt stay the same, so this call gives
     * getRecordsModifiedAfter no newer modifiedAt to match, although updateLocalChangeDates still
     * runs.
     */
    public static void touchRecordModified(int itemId){
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        // find the object
        final LocalRecord result = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemID", itemId)
                .findFirst();
        // update fields if object is found
        if (result != null)
        {
            result.setLastUsedDate(new Date());
            Util.updateLocalChangeDates();
            realm.commitTransaction();
        }
        else
        {
            realm.cancelTransaction(); // roll back the transaction
        }

        realm.close();
    }

    /**
     * Flips ignored and refreshes the modified dates. Unlike toggleFavorite, it leaves
     * lastUsedDate alone. The callback must not be null.
     */
    public static void toggleRecordIgnored(int itemId, OnChangeRecordCallback callback){
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        // find the object
        final LocalRecord result = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemID", itemId)
                .findFirst();
        // update fields if object is found
        if (result != null)
        {
            result.setIgnored(!result.isIgnored());
            result.updateModifiedDate();
            result.updateModifiedAt();
            Util.updateLocalChangeDates();
            realm.commitTransaction();
            callback.onRecordChanged();
        }
        else
        {
            realm.cancelTransaction(); // roll back the transaction
            callback.onRecordChangeFailed("Invalid ID value");
        }

        realm.close();
    }

    /**
     * Read-only, with no transaction. The callback receives a detached copy and runs before
     * close(), on the calling thread; the copy stays usable after the Realm closes.
     */
    public static void getRecordById(int itemId, OnGetRecordByIdCallback callback) {
        Realm realm = Realm.getDefaultInstance();

        // find the object
        final LocalRecord result = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemID", itemId)
                .findFirst();
        if (result != null)
        {
            callback.onRecordLoaded(realm.copyFromRealm(result));
        }
        else
        {
            callback.onRecordLoadFailed("Invalid ID value");
        }

        realm.close();
    }

    /**
     * Uses the caller's realm and leaves it open. The result is a detached copy, so setters on it
     * do not change the stored row. It is null when the current user has no row with that itemID.
     */
    public static LocalRecord findRecord(Realm realm, int itemId) {

        // find the object
        final LocalRecord result = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemID", itemId)
                .findFirst();
        if (result != null)
        {
            return realm.copyFromRealm(result);
        }

        return null;
    }

    /**
     * Returns true when s parses with dateFormat; any exception, including the
     * NullPointerException that parse throws for a null s, counts as invalid.
     */
    private boolean isValidDate(String s) {
        try {
            dateFormat.parse(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Dots separate hour, minute and second in this pattern, so isValidDate accepts only date
     * strings laid out that way. This is an instance field, shared by the calls of one repository
     * object.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");

    /**
     * Orders records by titleName after toLowerCase, so "apple" and "Apple" compare as equal.
     * getRecentRecords uses it to break ties.
     */
    private final Comparator<? super LocalRecord> nameComparator = new Comparator<LocalRecord>() {
        @Override
        public int compare(LocalRecord o1, LocalRecord o2) {
            String value1 = o1.getTitleName();
            String value2 = o2.getTitleName();

            return value1.toLowerCase().compareTo(value2.toLowerCase());
        }
    };

    /**
     * Counts the same rows that getRecentRecords queries: active rows of the current user with a
     * non-empty lastUsedDate, optionally limited to favorites and to a group, where groupId 0
     * means every group. The result is capped at 20. The isValidDate check is not applied here, so
     * rows whose date string fails to parse are still counted.
     */
    public static int countRecentRecords(int groupId, boolean favouritesOnly) {
        Realm realm = Realm.getDefaultInstance();

        RealmQuery<LocalRecord> query = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemState",Constants.ITEM_STATES.ACTIVE.value)
                .isNotNull("lastUsedDate")
                .isNotEmpty("lastUsedDate");

        if (favouritesOnly)
        {
            query.equalTo("favorite", true);
        }

        if (groupId != 0)
        {
            query.equalTo("groupID", groupId);
        }

        long count = query.count();

        realm.close();

        if (count > 20)
            return 20;
        else
            return (int)count;
    }

    /**
     * Returns up to 20 active records that have a usable last-used date, most recently used first.
     * The filtering and sorting work on detached copies, so removing entries from the list never
     * touches the stored rows.
     */
    public final List<LocalRecord> getRecentRecords(boolean favouritesOnly, int groupId) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<LocalRecord> query = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemState",Constants.ITEM_STATES.ACTIVE.value)
                .isNotNull("lastUsedDate")
                .isNotEmpty("lastUsedDate");

        if (favouritesOnly)
        {
            query.equalTo("favorite", true);
        }

        if (groupId != 0)
        {
            query.equalTo("groupID", groupId);
        }

        RealmResults<LocalRecord> allLoginsResults = query.findAll();

        List<LocalRecord> resultList = realm.copyFromRealm(allLoginsResults);

        Iterator<LocalRecord> iterator = resultList.iterator();
        while (iterator.hasNext()) {
            LocalRecord localRecord = iterator.next();
            // Rows whose getLastUsedDateString does not parse with dateFormat are removed before
            // sorting.
            if (!isValidDate(localRecord.getLastUsedDateString())) {
                iterator.remove();
            }
        }

        realm.close();

        try{
            // o2 is compared with o1, so a later lastUsedDate sorts first, and equal dates fall
            // back to title order ignoring case. Example: C used at 09:00, b and A at 10:00 sort
            // as A, b, C.
            Collections.sort(resultList, new Comparator<LocalRecord>() {
                @Override
                public int compare(LocalRecord o1, LocalRecord o2) {
                    if (o2.getLastUsedDate()==null && o1.getLastUsedDate()==null)
                        return nameComparator.compare(o1, o2);

                    // When exactly one side has no date, the undated record sorts before the dated
                    // one.
                    if (o1.getLastUsedDate()==null)
                        return -1;

                    if (o2.getLastUsedDate()==null)
                        return 1;

                    int dateCompare= o2.getLastUsedDate().compareTo(o1.getLastUsedDate());
                    if (dateCompare == 0)
                    {
                        return nameComparator.compare(o1, o2);
                    }

                    return dateCompare;
                }
            });

            // subList returns a view of the first 20 entries of resultList, not a separate list.
            if (resultList.size() > 20)
                return resultList.subList(0, 20);
            else
                return resultList;
        } catch (Exception e) {
            // If sorting throws, the filtered list is returned in whatever order it reached,
            // without the 20-entry cap.
            return resultList;
        }
    }

    /**
     * Relies on the isLogin flag stored by updateRecordFlags rather than on typeID, so a record
     * whose data has no Username field is left out.
     */
    public static List<LocalRecord> getLoginRecords() {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<LocalRecord> allLoginsResults = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemState",Constants.ITEM_STATES.ACTIVE.value)
                .equalTo("isLogin", true)
                .findAll();

        List<LocalRecord> resultList = new ArrayList<>(realm.copyFromRealm(allLoginsResults));

        realm.close();

        return resultList;
    }

    /**
     * Uses the stored hasPassword flag, which updateRecordFlags sets only when the data has a
     * Password field and also either a URL field or a type field with fieldId 5000.
     */
    public static List<LocalRecord> getRecordsWithPassword() {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<LocalRecord> queryResults = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemState",Constants.ITEM_STATES.ACTIVE.value)
                .equalTo("hasPassword", true)
                .findAll();

        List<LocalRecord> resultList = new ArrayList<>(realm.copyFromRealm(queryResults));

        realm.close();

        return resultList;

    }

    /**
     * Returns only recoverable deletions; PERMANENTLY_DELETED rows are excluded. The callback must
     * not be null, and it receives an ArrayList of detached copies before close() runs.
     */
    public static void getDeletedRecords(OnGetAllRecordsCallback callback) {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<LocalRecord> allLoginsResult = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemState", Constants.ITEM_STATES.DELETED_RECOVERABLE.value)
                .findAll();

        List<LocalRecord> resultList = new ArrayList<>(realm.copyFromRealm(allLoginsResult));
        callback.onRecordsLoaded(resultList);

        realm.close();
    }

    /**
     * Overwrites an existing managed row from a cloud Record unless the stored copy is newer. The
     * caller must hold an open transaction. itemId, typeId, the user id and createDate are left
     * unchanged.
     */
    private static void updateRecord(Realm realm, Record record) {

        LocalRecord localRecord = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemID", record.getInt("itemID"))
                .findFirst();

        if (localRecord != null) {

            // A cloud record without a modified date never overwrites a stored row.
            if (record.getModifiedDate() == null) {
                return;
            }
            // The check is strictly after: a stored 10:05 beats an incoming 10:00, so the row is
            // left as it is, while equal times overwrite. A stored row with no modifiedDate is
            // always overwritten.
            if (localRecord.getModifiedDate() != null)
                if (localRecord.getModifiedDate().after(record.getModifiedDate()))
                    return;

            localRecord.setGroupId(record.getInt("groupID"));
            localRecord.setEncryptedData(record.getString("encryptedData"));
            localRecord.setNoteData(record.getNoteData());
            localRecord.setEncryptedExtraData(record.getEncryptedExtraData());

            if (record.has("packageName") && record.getPackageName() != null) {
                localRecord.setPackageName(record.getPackageName());
            }

            localRecord.setFavorite(record.getBoolean("favorite"));
            localRecord.setIgnored(record.getBoolean("ignored"));
            localRecord.setItemState(record.getItemState());
            localRecord.setDisplayInAppleWatch(record.getBoolean("displayInAppleWatch"));

            if (record.getObjectId() != null) {
                localRecord.setObjectId(record.getObjectId());
            }
            else {
                localRecord.setObjectId("-1");
            }

            if (record.getModifiedDate() != null) {
                localRecord.setModifiedDate(record.getModifiedDate());
                localRecord.setModifiedAt(record.getModifiedDate());
            }
            else {
                localRecord.updateModifiedDate();
                localRecord.updateModifiedAt();
            }
            if (record.getLastUsedDate() != null) {
                localRecord.setLastUsedDate(record.getLastUsedDate());
            }
            if (record.has("passwordChangedDate") && record.getPasswordChangedDate() != null) {
                localRecord.setPasswordChangedDate(record.getPasswordChangedDate());
            }
            if (record.has("iconName") && record.getIconName() != null)
                localRecord.setIconName(record.getIconName());

            localRecord.setTitleName(buildEncryptedDataString(record));
            localRecord.setSummary(buildRecordSummary(record));

            updateRecordFlags(realm, localRecord);

            try {
                List<Attachment> attachments = record.getList("attachments");
                RealmList<LocalAttachment> localAttachments = new RealmList<LocalAttachment>();

                if (attachments != null && attachments.size() > 0) {

                    for (Attachment attachment : attachments) {

                        // Existing attachments are matched by file name among all of the current
                        // user's attachment rows, not only this record's rows. A file name already
                        // stored under another record therefore reuses that row.
                        LocalAttachment existingLocalAttachment = null;
                        if (attachment.getAttachmentFileName() != null && realm != null) {
                            LocalAttachment matchingAttachment = realm.where(LocalAttachment.class)
                                    .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                                    .equalTo("attachmentFileName", attachment.getAttachmentFileName())
                                    .findFirst();
                            if (matchingAttachment != null) {
                                existingLocalAttachment = matchingAttachment;
                            }
                        }
                        // A new attachment row starts with objectId "-1" whatever the cloud
                        // objectId is. Only rows that already existed take the cloud objectId, in
                        // the branch below.
                        if (existingLocalAttachment == null) {
                            existingLocalAttachment = realm.copyToRealm(attachment.toLocalAttachment());
                            existingLocalAttachment.setAttachmentFileName(attachment.getAttachmentFileName());
                            existingLocalAttachment.setType(attachment.getString("type"));
                            existingLocalAttachment.setUserId(attachment.getParseUser("user").getObjectId());
                            existingLocalAttachment.setObjectId("-1");
                        }
                        else {
                            // For an existing row with a non-null objectId, the cloud value is
                            // copied when the stored one is "-1" or differs from it. Example:
                            // stored "-1" and cloud "abc" become "abc"; stored "abc" and cloud
                            // "abc" stay the same; a stored null is never changed here.
                            if (existingLocalAttachment.getObjectId() != null &&
                                    (existingLocalAttachment.getObjectId().equals("-1") ||
                                            (!existingLocalAttachment.getObjectId().equals("-1") && !existingLocalAttachment.getObjectId().equals(attachment.getObjectId())))) {

                                existingLocalAttachment.setObjectId(attachment.getObjectId());
                            }
                        }


                        localAttachments.add(existingLocalAttachment);
                    }

                }
                // Unlike the insert path, this call runs even when the incoming list is empty. An
                // update without attachments therefore empties the record's list, while the
                // attachment rows themselves stay in Realm.
                localRecord.setAttachments(localAttachments);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // When the incoming record is permanently deleted, the files of the attachments now in
            // its list are removed from disk. Thumbnails are removed only for IMAGE attachments,
            // and the rows stay in Realm.
            if (record.getItemState() == Constants.ITEM_STATES.PERMANENTLY_DELETED) {
                Context context = BaroloApplication.getInstance().getApplicationContext();
                for (LocalAttachment attachment:localRecord.getAttachments()) {
                    Util.deleteFile(attachment.getFilePath(context));
                    if (attachment.getAttachmentType() == Constants.ATTACHMENT_TYPE.IMAGE) {
                        Util.deleteFile(attachment.getThumbnailPath(context));
                    }
                }
            }
        }
    }

    /**
     * The record is looked up before realm.beginTransaction(). If it is not found, only the error callback runs.
     */
    public static void deleteAttachment(int recordId, String fileName, OnSaveRecordCallback callback) {
        // Deletes the first attachment of the record whose file name equals fileName. When none
        // matches, nothing is deleted, yet the modified dates still advance and onRecordSaved is
        // still called. The callback must not be null.
        Realm realm = Realm.getDefaultInstance();

        final LocalRecord result = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemID", recordId)
                .findFirst();

        if (result != null) {

            realm.beginTransaction();

            LocalAttachment localAttachment = null;
            boolean exists = false;
            int index = 0;

            // index counts the positions before the first match, so get(index) returns that same
            // attachment.
            for (LocalAttachment att : result.getAttachments()) {
                if (att.getAttachmentFileName().equals(fileName)) {
                    exists = true;
                    break;
                }
                index++;
            }
            if (exists) {
                localAttachment = result.getAttachments().get(index);
            }
            if (localAttachment != null) {
                // deleteFromRealm removes the attachment row, which also drops it from the
                // record's attachments list.
                localAttachment.deleteFromRealm();
            }

            result.updateModifiedDate();
            result.updateModifiedAt();
            Util.updateLocalChangeDates();
            realm.commitTransaction();

            callback.onRecordSaved();
        }
        else {
            callback.onRecordSaveFailed("Invalid ID value");
        }

        realm.close();
    }

    /**
     * Returns every row of the current user that has a modifiedDate, in any item state, as
     * detached copies.
     */
    public static List<LocalRecord> getAllRecords() {

        Realm realm = Realm.getDefaultInstance();

        List<LocalRecord> localRecords =
                realm.copyFromRealm(
                        realm.where(LocalRecord.class)
                                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                                .isNotNull("modifiedDate")
                                .findAll());

        realm.close();
        return localRecords;
    }

    /**
     * With excludePermanentlyDeleted set to true, PERMANENTLY_DELETED rows are filtered out; with
     * false it returns the same rows as getAllRecords.
     */
    public static List<LocalRecord> getModifiedRecords(boolean excludePermanentlyDeleted) {

        Realm realm = Realm.getDefaultInstance();
        RealmQuery<LocalRecord> query = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .isNotNull("modifiedDate");

        if (excludePermanentlyDeleted) {
            query.notEqualTo("itemState", Constants.ITEM_STATES.PERMANENTLY_DELETED.value);
        }
        List<LocalRecord> localRecords =
                realm.copyFromRealm(query.findAll());

        realm.close();
        return localRecords;
    }

    /**
     * Returns rows that have a modifiedDate and an objectId that is "-1" or null. When date is
     * given, it also returns rows with an objectId whose modifiedAt is strictly after date.
     * Example with date 10:00: a row with objectId "-1" is always returned, while a row with
     * objectId "abc" is returned only if its modifiedAt is later than 10:00.
     */
    public static List<LocalRecord> getRecordsModifiedAfter(Date date) {
        Realm realm = Realm.getDefaultInstance();

        RealmQuery<LocalRecord> query =
                realm.where(LocalRecord.class)
                        .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                        .isNotNull("modifiedDate")
                        .beginGroup()
                        .beginGroup()
                        .equalTo("objectId", "-1")
                        .or()
                        .isNull("objectId")
                        .endGroup();

        // With a null date only the objectId branch applies, so only rows with objectId "-1" or
        // null come back.
        if (date != null) {
            query = query.or()
                    .beginGroup()
                    .isNotNull("objectId")
                    .greaterThan("modifiedAt", date)
                    .endGroup();
        }
        // Closes the outer group that was opened together with the inner one. This keeps the OR
        // inside the group, so the user and modifiedDate conditions apply to both branches.
        query = query.endGroup();

        List<LocalRecord> localRecords =
                realm.copyFromRealm(query.findAll());

        realm.close();
        return localRecords;
    }

    /**
     * groupId -1 is ignored. Matching rows get groupID 1; their modified dates are not changed,
     * and updateLocalChangeDates is not called.
     */
    public static void moveRecordsOutOfGroup(int groupId) {
        if (groupId == -1) return;

        Realm realm = Realm.getDefaultInstance();
        RealmResults<LocalRecord> results = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("groupID", groupId)
                .findAll();

        // The results are queried before realm.beginTransaction() and changed inside it.
        realm.beginTransaction();
        for (LocalRecord result: results) {
            result.setGroupId(1);
        }
        realm.commitTransaction();

        realm.close();
    }

    /**
     * Returns the current user's active rows as detached copies, in the order the query returns
     * them.
     */
    public static List<LocalRecord> getActiveRecords() {
        Realm realm = Realm.getDefaultInstance();
        List<LocalRecord> results = realm.copyFromRealm(realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemState", Constants.ITEM_STATES.ACTIVE.value)
                .findAll());

        realm.close();
        return results;
    }

    /**
     * Sets objectId "-1" on every record of the current user and on each of its attachments. Uses
     * the caller's realm and leaves the transaction and close() to the caller.
     */
    public static void resetObjectIds(Realm realm) {
        // Must run inside the caller's transaction because it writes to managed rows. Afterwards
        // every row of the user matches the "-1" branch of getRecordsModifiedAfter.
        RealmResults<LocalRecord> results = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId()).findAll();

        for (LocalRecord localRecord : results) {
            localRecord.setObjectId("-1");
            RealmList<LocalAttachment> localAttachments = localRecord.getAttachments();
            for (LocalAttachment localAttachment : localAttachments) {
                localAttachment.setObjectId("-1");
            }
        }
    }

    /**
     * Counts with query.count() and casts the long to int, without copying any rows.
     */
    public static int getActiveRecordCount() {
        Realm realm = Realm.getDefaultInstance();

        long result = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemState", Constants.ITEM_STATES.ACTIVE.value)
                .count();

        realm.close();

        return (int)result;
    }

    /**
     * typeId 0 or below means every type, and groupId 0 means every group. typeId 17 and 7 use the
     * stored isLogin and isCreditCard flags instead of typeID. Example: typeId 17, groupId 0 and
     * favouritesOnly true count active favorite rows flagged isLogin.
     */
    public static int countFilteredRecords(int typeId, int groupId, boolean favouritesOnly) {

        Realm realm = Realm.getDefaultInstance();

        RealmQuery<LocalRecord> query = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemState", Constants.ITEM_STATES.ACTIVE.value)
        ;

        if (typeId > 0) {
            if (typeId == 17) {
                query.equalTo("isLogin", true);
            } else if (typeId == 7) {
                query.equalTo("isCreditCard", true);
            } else {
                query.equalTo("typeID", typeId);
            }
        }

        if (groupId != 0)
        {
            query.equalTo("groupID", groupId);
        }

        if (favouritesOnly)
        {
            query.equalTo("favorite", true);
        }

        long result = query.count();

        realm.close();

        return (int)result;
    }

    public static List<LocalRecord> getLoginTypeRecords() {

        Realm realm = Realm.getDefaultInstance();

        RealmQuery<LocalRecord> query = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("itemState",Constants.ITEM_STATES.ACTIVE.value)
        ;

        // Filters on typeID 17 directly, whereas countFilteredRecords maps 17 to the isLogin flag.
        // A row of typeID 17 without that flag is listed here but not counted there.
        query.equalTo("typeID",17);

        // findAllSorted orders the rows by titleName in ascending order before they are copied
        // out.
        List<LocalRecord> resultList = realm.copyFromRealm(query.findAllSorted("titleName"));

        realm.close();

        return resultList;
    }

    /**
     * Returns true when any row of the current user with this iconName is in a state other than
     * PERMANENTLY_DELETED, so active and recoverable rows both count. Uses the caller's realm and
     * leaves it open.
     */
    static boolean existsDeletedWithIcon(Realm realm, String iconName) {
        LocalRecord localRecord = realm.where(LocalRecord.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .notEqualTo("itemState", Constants.ITEM_STATES.PERMANENTLY_DELETED.value)
                .equalTo("iconName", iconName)
                .findFirst();

        return localRecord != null;
    }

}
