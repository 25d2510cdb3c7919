/*
 * LocalRecord is the Realm copy of a record. Its four dates are stored as strings through one
 * shared formatter, and its main content is an encrypted payload kept in the data field. toJson
 * exports the record, attachments included, as JSON text; toRecord builds the Parse Record for
 * sync; toLoginModel gives login records a form filled through Util. The nested RecordUtil
 * decrypts and encrypts payloads and pulls fields and the title out of decrypted JSON.
 */
package com.jalrator.barolo.localdb.model;

import android.content.Context;

import com.jalrator.barolo.browser.model.RecordLoginModel;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.records.model.field.CustomRecordField;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.settings.Constants.ITEM_STATES;
import com.jalrator.barolo.settings.Constants.LOGIN_FIELD_TYPE;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalRecord extends RealmObject{

    private static final String TAG = LocalRecord.class.getSimpleName();
    /**
     * SimpleDateFormat's public format(Date) and parse(String) go through these two overloads, so
     * making the overloads synchronized lets the single static instance be used from more than one
     * thread.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ") {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    };

    private int 		itemID;

    private int 		typeID;
    private int 		groupID;
    private int         itemState;

    private String 		iconName;

    private String 		createDate;
    private String 		modifiedDate;
    private String 		passwordChangedDate;
    private String      lastUsedDate;

    private boolean     favorite;
    private boolean     autoSubmit;
    private boolean     ignored;
    private boolean     deleted;

    private boolean     shared;

    /**
     * The encrypted payload, read and written as getEncryptedData and setEncryptedData.
     */
    private String      data;
    private String      noteData;
    private String      packageName;
    private String      recordType;

    private RealmList<LocalAttachment> attachments;

    private String      objectId;
    private String      remoteId;
    private String      recordUuid;

    private Date        lastSyncDate;
    private boolean     synced;
    private boolean     loginEnabled;

    private String      user;
    private String      encryptedExtraData;
    private boolean     displayInAppleWatch;
    private String      summary;
    private Date        modifiedAt;
    private String      titleName;
    private boolean     isLogin;
    private boolean     isCreditCard;
    private boolean     hasPassword;
    private String      searchTerms;

    public LocalRecord() {
    }

    public void setLastSyncDateNow() {
        this.setLastSyncDate(new Date());
    }

    /**
     * Returns null when the string is unset or malformed, because parse(null) throws and the
     * exception is caught. The other date getters follow the same rule.
     */
    public Date getCreateDate() {
        try {
            return dateFormat.parse(getCreateDateString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Precondition: date must be non-null, because format(null) throws. The same holds for every
     * date setter here.
     */
    public void setCreateDate(Date date) {
        this.setCreateDateString(dateFormat.format(date));
    }

    public void updateCreatedDate() {
        this.setCreateDateString(dateFormat.format(new Date()));
    }

    public Date getModifiedDate() {
        try {
            return dateFormat.parse(getModifiedDateString());
        } catch (Exception e) {
            return null;
        }
    }

    public void setModifiedDate(Date date) {
        this.setModifiedDateString(dateFormat.format(date));
    }

    public void updateModifiedDate() {
        this.setModifiedDateString(dateFormat.format(new Date()));
    }

    public void setItemState(ITEM_STATES state) {
        this.setItemState(state.value);
    }

    // An id of -1 requests a newly generated one
    public void setItemId(int itemId) {
        // Every other value, 0 included, is stored as given; setItemIdValue stores any value
        // without this check.
        if (itemId == -1)
            this.setItemIdValue(Util.generateUniqueId());
        else
            this.setItemIdValue(itemId);

    }


    public Date getPasswordChangedDate() {
        try {
            return dateFormat.parse(getPasswordChangedDateString());
        } catch (Exception e) {
            return null;
        }
    }

    public void setPasswordChangedDate(Date date) {
        this.setPasswordChangedDateString(dateFormat.format(date));
    }

    public Date getLastUsedDate() {
        try {
            return dateFormat.parse(getLastUsedDateString());
        } catch (Exception e) {
            return null;
        }
    }

    public void setLastUsedDate(Date date) {
        this.setLastUsedDateString(dateFormat.format(date));
    }

    /**
     * Returns null for a record that isn't a login (isLoginLike). Each field is read through
     * Util.getLocalLoginField.
     */
    public RecordLoginModel toLoginModel(Context context) {
        if (!this.isLoginLike()) return null;

        String url	 		= Util.getLocalLoginField(context, this, LOGIN_FIELD_TYPE.URL);
        String loginUrl		= Util.getLocalLoginField(context, this, LOGIN_FIELD_TYPE.LOGIN_URL);
        String appname	    = Util.getLocalLoginField(context, this, LOGIN_FIELD_TYPE.APPNAME);
        String username 	= Util.getLocalLoginField(context, this, LOGIN_FIELD_TYPE.USERNAME);
        String password 	= Util.getLocalLoginField(context, this, LOGIN_FIELD_TYPE.PASSWORD);
        // username and password go into the constructor; the other fields are set below.
        RecordLoginModel newLoginModel = new RecordLoginModel(this, this.getItemId(), username, password);

        // "$$$" stands in for an empty value
        if (appname != null && appname.length() > 0)		newLoginModel.appName = appname;
        else													newLoginModel.appName = "$$$";
        if (loginUrl != null && loginUrl.length() > 0) 	newLoginModel.loginUrl = loginUrl;
        else 													newLoginModel.loginUrl = "$$$";
        if (url != null && url.length() > 0) 				newLoginModel.url = url;
        else 													newLoginModel.url = "$$$";
        if (this.getPackageName() != null && this.getPackageName().length() > 0) 	newLoginModel.packageName = this.getPackageName();
        else 																		newLoginModel.packageName = "$$$";

        return newLoginModel;
    }

    public String toJson() {
        RealmList<LocalAttachment> localAttachments = this.getAttachments();

        String jsonAttachments = null;

        // The array is built as text, with each attachment's toJson output joined by commas; two
        // attachments give "[{...},{...}]". A null or empty list leaves jsonAttachments null, and
        // the key is then left out.
        if (localAttachments != null && localAttachments.size() > 0) {

            jsonAttachments = "[";
            int counter = 0;
            for (LocalAttachment localAttachment: localAttachments) {
                // The comma is left off after the last element, so the text parses as a JSON
                // array.
                String comma = (counter == localAttachments.size()-1) ? "" : ",";
                String json = 	localAttachment.toJson() + comma;
                jsonAttachments += json;
                counter++;
            }
            jsonAttachments += "]";
        }
        try {
            JSONObject object = new JSONObject();
            object.put("itemID"				,this.getItemId());
            object.put("groupID"			,this.getGroupId());
            object.put("typeID"				,this.getTypeId());
            object.put("itemState"			,ITEM_STATES.itemStateFromValue(this.getItemState()).value);

            if (this.getIconName() != null && this.getIconName().length() > 0)
                object.put("iconName", this.getIconName());
            // Dates are parsed and then formatted again, so a malformed stored string is left out
            // rather than copied.
            if (this.getCreateDate() != null)
                object.put("createDate", dateFormat.format(this.getCreateDate()));
            if (this.getModifiedDate() != null)
                object.put("modifiedDate", dateFormat.format(this.getModifiedDate()));
            if (this.getLastUsedDate() != null)
                object.put("lastUsedDate", dateFormat.format(this.getLastUsedDate()));
            if (this.getPasswordChangedDate() != null)
                object.put("passwordChangedDate", dateFormat.format(this.getPasswordChangedDate()));
            if (this.getNoteData() != null && this.getNoteData().length() > 0)
                object.put("noteData", this.getNoteData());

            object.put("favorite"			,this.isFavorite());
            object.put("autoSubmit"			,this.isAutoSubmit());
            object.put("ignored"			,this.isIgnored());

            if (this.getPackageName() != null && this.getPackageName().length() > 0)
                object.put("packageName", this.getPackageName());

            // A null payload leaves encryptedData out, because org.json's put with a null value
            // removes the key.
            object.put("encryptedData", this.getEncryptedData());

            // Parsing the joined text can throw JSONException; the catch below then makes the
            // whole method return null.
            if (jsonAttachments != null)
                object.put("attachments"		,new JSONArray(jsonAttachments));

            return object.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    public Record toRecord() {
        try {
            Record record;

            // "-1" marks a record that has no remote object yet
            if (this.getObjectId() != null && !this.getObjectId().equals("-1"))   record = ParseObject.createWithoutData(Record.class, this.getObjectId());
            else                                                                          record = new Record();

            record.setItemId(this.getItemId());
            record.setTypeId(this.getTypeId());
            record.setGroupId(this.getGroupId());

            if (this.getNoteData() != null) record.put("noteData", this.getNoteData());

            record.put("user", ParseUser.getCurrentUser());

            if (this.getIconName() != null) record.put("iconName", this.getIconName());

            // This call is made on every record; the displayInAppleWatch field is not read here.
            record.hideInAppleWatch();

            record.put("encryptedData", this.getEncryptedData());

            if (this.getPackageName() != null) record.put("packageName", this.getPackageName());

            record.setItemState(ITEM_STATES.itemStateFromValue(this.getItemState()));

            if (this.getCreateDate() != null)   	record.setCreateDate(this.getCreateDate());
            if (this.getLastUsedDate() != null) 	record.setLastUsedDate(this.getLastUsedDate());
            if (this.getModifiedDate() != null) 	record.setModifiedDate(this.getModifiedDate());
            if (this.getPasswordChangedDate() != null)           record.setPasswordChangedDate(this.getPasswordChangedDate());

            record.setIgnored(this.isIgnored());
            record.setFavorite(this.isFavorite());

            // An attachment whose conversion returns null is dropped, so one bad attachment does
            // not fail the record. An empty list still sets the key to an empty list.
            if (this.getAttachments() != null) {
                List<Attachment> parseAttachments = new ArrayList<>();

                for (LocalAttachment localAtt: this.getAttachments()) {
                    Attachment parseAtt = localAtt.toParseAttachment();
                    if (parseAtt != null) parseAttachments.add(parseAtt);
                }

                record.put("attachments", parseAttachments);
            }
            return record;
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());
            return null;
        }
    }

    public String getEncryptedData() {
        return data;
    }

    public RealmList<LocalAttachment> getAttachments() {
        return attachments;
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getLastSyncDate() {
        return lastSyncDate;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public boolean isLoginEnabled() {
        return loginEnabled;
    }

    public boolean isSynced() {
        return synced;
    }

    public boolean isShared() {
        return shared;
    }

    public void setAttachments(RealmList<LocalAttachment> attachments) {
        this.attachments = attachments;
    }

    public void setRecordUuid(String recordUuid) {
        this.recordUuid = recordUuid;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setItemIdValue(int itemId) {
        this.itemID = itemId;
    }

    public void setNoteData(String noteData) {
        this.noteData = noteData;
    }

    public void setAutoSubmit(boolean autoSubmit) {
        this.autoSubmit = autoSubmit;
    }

    public void setTypeId(int typeId) {
        this.typeID = typeId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public void setGroupId(int groupId) {
        this.groupID = groupId;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setItemState(int itemState) {
        this.itemState = itemState;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public void setLastSyncDate(Date lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public void setLoginEnabled(boolean loginEnabled) {
        this.loginEnabled = loginEnabled;
    }

    public void setCreateDateString(String createDate) {
        this.createDate = createDate;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setModifiedDateString(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void setPasswordChangedDateString(String passwordChangedDate) {
        this.passwordChangedDate = passwordChangedDate;
    }

    public void setLastUsedDateString(String lastUsedDate) {
        this.lastUsedDate = lastUsedDate;
    }

    public String getRecordUuid() {
        return recordUuid;
    }

    public void setEncryptedData(String encryptedData) {
        this.data = encryptedData;
    }

    public int getItemId() {
        return itemID;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public int getTypeId() {
        return typeID;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public int getGroupId() {
        return groupID;
    }

    public int getItemState() {
        return itemState;
    }

    public String getNoteData() {
        return noteData;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIconName() {
        return iconName;
    }

    public String getRecordType() {
        return recordType;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isAutoSubmit() {
        return autoSubmit;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getCreateDateString() {
        return createDate;
    }

    public String getModifiedDateString() {
        return modifiedDate;
    }

    public String getPasswordChangedDateString() {
        return passwordChangedDate;
    }

    public String getLastUsedDateString() {
        return lastUsedDate;
    }

    public void updateModifiedAt() {
        this.setModifiedAt(new Date());
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public void setUserId(String userId) {
        this.user = userId;
    }

    public void setEncryptedExtraData(String encryptedExtraData) {
        this.encryptedExtraData = encryptedExtraData;
    }

    public void setDisplayInAppleWatch(boolean displayInAppleWatch) {
        this.displayInAppleWatch = displayInAppleWatch;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTitleName() {
        return titleName;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public void setIsCreditCard(boolean isCreditCard) {
        this.isCreditCard = isCreditCard;
    }

    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    public boolean isLoginLike() {
        return isLogin;
    }

    public boolean isCardLike() {
        return isCreditCard;
    }

    /**
     * The raw stored int is compared with ACTIVE's value.
     */
    public boolean isActive() {
        return itemState == ITEM_STATES.ACTIVE.value;
    }

    /**
     * RecordUtil holds stateless static helpers for turning an encrypted payload into JSON text
     * and back, and for reading JSON text after decryption.
     */
    public static class RecordUtil {
        public RecordUtil(){
        }

        public static String decrypt(String data, String key) {
            try {
                // The input bytes and the result both use the platform default charset. Any
                // failure, a null data argument included, returns null.
                return new String(AES256Native.decrypt(data.getBytes(), key));
            } catch (Exception ex) {
                return null;
            }
        }

        public static List<RecordField> parseRecordFields(String decrypted) {
            List<RecordField> recordFields = new ArrayList<>();

            // A quick substring check: null text, or text without the key, returns an empty list
            // without parsing.
            if (decrypted == null || !decrypted.contains("recordFields"))
                return recordFields;

            try {
                JSONObject mainObject = new JSONObject(decrypted);
                JSONArray array = mainObject.getJSONArray("recordFields");
                for (int i = 0; i < array.length(); i++)
                    recordFields.add(RecordField.fromJson(array.getJSONObject(i)));
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            return recordFields;
        }

        public static List<CustomRecordField> parseCustomFields(String decrypted) {
            List<CustomRecordField> recordFields = new ArrayList<>();

            // Works like parseRecordFields, but reads the "customFields" array.
            if (decrypted == null || !decrypted.contains("customFields"))
                return recordFields;

            try {
                JSONObject mainObject = new JSONObject(decrypted);
                JSONArray array = mainObject.getJSONArray("customFields");
                for (int i = 0; i < array.length(); i++)
                    recordFields.add(CustomRecordField.fromJson(array.getJSONObject(i)));
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            return recordFields;
        }

        public static String extractTitle(String decrypted) {
            String title = "";
            try {
                JSONObject mainObject = new JSONObject(decrypted);
                title = mainObject.getString("title");
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            return title;
        }

        public static String encrypt(JSONObject object, String key) {
            try {
                // The object's compact JSON text is encrypted using the platform default charset
                // bytes; any failure returns null.
                String stringToDecrypt = object.toString();
                return new String(AES256Native.encrypt(stringToDecrypt.getBytes(), key));
            } catch (Exception ex) {
                return null;
            }
        }
    }

}
