/*
 * Parse object stored in the recordsTable class, with typed accessors for a record's fields.
 * fromJson builds a new, unsaved Record from a JSON object and attaches both the record and its
 * attachments to the current Parse user. Missing optional fields get defaults, and bad date
 * strings fall back to the current time or are left unset.
 */
package com.jalrator.barolo.records.model.cloud;

import com.jalrator.barolo.settings.Constants;
import com.parse.ParseClassName;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("recordsTable")
public class Record extends ParseCloudObject {

    /**
     * Same pattern as the parent class's format, so dates written here parse in getModifiedDate
     * and dates written there parse here.
     */
    private static final SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");
    private static final String TAG = "Record";

    public final void setTypeId(int typeId) {
        this.put("typeID", typeId);
    }

    public final void setGroupId(int groupId) {
        this.put("groupID", groupId);
    }

    public final String getNoteData() {
        if (this.has("noteData")) {
            return this.getString("noteData");
        }

        return null;
    }

    public final String getIconName() {
        if (this.has("iconName")) {
            return this.getString("iconName");
        }

        return null;
    }

    public final String getEncryptedExtraData() {
        if (this.has("encryptedExtraData")) {
            return this.getString("encryptedExtraData");
        }

        return null;
    }

    public final String getPackageName() {
        if (this.has("packageName")) {
            return this.getString("packageName");
        }

        return null;
    }

    public final void setFavorite(boolean isFavorite) {
        this.put("favorite", isFavorite);
    }

    public final void setIgnored(boolean ignored) {
        this.put("ignored", ignored);
    }

    public final void hideInAppleWatch() {
        this.put("displayInAppleWatch", false);
    }

    /**
     * Returns null when the field is missing, empty or cannot be parsed.
     */
    public final Date getPasswordChangedDate() {
        if (this.has("passwordChangedDate") && this.getString("passwordChangedDate") != null && !this.getString("passwordChangedDate").equals("")) {
            try {
                return dateFormat2.parse(this.getString("passwordChangedDate"));
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public final void setPasswordChangedDate(Date date) {
        this.put("passwordChangedDate", dateFormat2.format(date));
    }

    public final Date getLastUsedDate() {
        if (this.has("lastUsedDate") && this.getString("lastUsedDate") != null && !this.getString("lastUsedDate").equals("")) {
            try {
                return dateFormat2.parse(this.getString("lastUsedDate"));
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public final void setLastUsedDate(Date date) {
        this.put("lastUsedDate", dateFormat2.format(date));
    }

    public static ParseQuery<Record> queryAll() {
        return ParseQuery.getQuery(Record.class);
    }

    /**
     * Only itemID, typeID and groupID are required; getInt throws JSONException if any of them is
     * absent. Every other field is optional: the state defaults to ACTIVE, favorite and ignored
     * default to false, and missing strings stay null.
     */
    public static Record fromJson(JSONObject jsonObject) throws JSONException {
        String modifiedDate, createDate, lastUsedDate, passwordChangedDate, noteData, packageName, iconName = null, encryptedData;
        JSONArray incomingAttachments;
        List<Attachment> attachmentList;

        int itemID = jsonObject.getInt("itemID");
        int typeID = jsonObject.getInt("typeID");
        int groupID = jsonObject.getInt("groupID");

        Constants.ITEM_STATES itemState = Constants.ITEM_STATES.ACTIVE;
        if (jsonObject.has("itemState"))
        {
            itemState = Constants.ITEM_STATES.itemStateFromValue(jsonObject.getInt("itemState"));
        }

        boolean isFavorite = false;
        if (jsonObject.has("favorite"))
        {
            isFavorite = jsonObject.getBoolean("favorite");
        }

        boolean isIgnored = false;
        if (jsonObject.has("ignored"))
        {
            isIgnored = jsonObject.getBoolean("ignored");
        }

        if (jsonObject.has("iconName"))
        {
            iconName = jsonObject.getString("iconName");
        }

        if (jsonObject.has("noteData"))
        {
            noteData = jsonObject.getString("noteData");
        }
        else
        {
            noteData = null;
        }

        // The input key is encryptedData, which is a different key from the encryptedExtraData
        // read by getEncryptedExtraData.
        if (jsonObject.has("encryptedData"))
        {
            encryptedData = jsonObject.getString("encryptedData");
        }
        else
        {
            encryptedData = null;
        }

        if (jsonObject.has("modifiedDate"))
        {
            modifiedDate = jsonObject.getString("modifiedDate");
        }
        else
        {
            modifiedDate = null;
        }

        if (jsonObject.has("createDate"))
        {
            createDate = jsonObject.getString("createDate");
        }
        else
        {
            createDate = null;
        }

        if (jsonObject.has("lastUsedDate"))
        {
            lastUsedDate = jsonObject.getString("lastUsedDate");
        }
        else {
            lastUsedDate = null;
        }

        if (jsonObject.has("passwordChangedDate"))
        {
            passwordChangedDate = jsonObject.getString("passwordChangedDate");
        }
        else {
            passwordChangedDate = null;
        }

        if (jsonObject.has("packageName"))
        {
            packageName = jsonObject.getString("packageName");
        }
        else
        {
            packageName = null;
        }

        if (jsonObject.has("attachments")) {
            incomingAttachments = jsonObject.getJSONArray("attachments");
        }
        else {
            incomingAttachments = null;
        }

        if (incomingAttachments != null) {
            attachmentList = new ArrayList<>();
            // Each entry needs attachmentFileName and type, or getString throws; any
            // originalFileName in the entry is not read.
            for (int i = 0; i < incomingAttachments.length(); i++) {
                JSONObject incomingAttachment = incomingAttachments.getJSONObject(i);
                String attachmentFileName = incomingAttachment.getString("attachmentFileName");
                String type = incomingAttachment.getString("type");

                Attachment attachment = new Attachment();
                attachment.put("user", ParseUser.getCurrentUser());
                attachment.put("attachmentFileName", attachmentFileName);
                attachment.put("type", type);
                attachmentList.add(attachment);
            }
        }
        else {
            attachmentList = null;
        }

        Record newRecord = new Record();
        // The itemID from the JSON is used as given, so -1 makes setItemId generate a new id.
        newRecord.setItemId(itemID);
        newRecord.put("user", ParseUser.getCurrentUser());
        newRecord.setItemState(itemState);

        if (iconName != null) {
            newRecord.put("iconName", iconName);
        }

        newRecord.setTypeId(typeID);
        newRecord.setGroupId(groupID);
        newRecord.setFavorite(isFavorite);
        newRecord.setIgnored(isIgnored);
        if (packageName != null) {
            newRecord.put("packageName", packageName);
        }

        try {
            // An empty or unparsable lastUsedDate leaves the field unset.
            if (lastUsedDate != null && lastUsedDate.length() > 0) {
                newRecord.setLastUsedDate(dateFormat2.parse(lastUsedDate));
            }
        } catch (Exception e) {
            // ParseException
        }

        try {
            // A missing modifiedDate becomes now. An unparsable one throws before the typeID
            // check, so the catch sets now and no password changed date is copied for that record.
            if (modifiedDate != null) {
                newRecord.setModifiedDate(dateFormat2.parse(modifiedDate));
            } else {
                newRecord.setModifiedDateToNow();
            }

            // Records of type 17 take the modified date as password changed date
            if (newRecord.getInt("typeID") == 17) {
                newRecord.setPasswordChangedDate(newRecord.getModifiedDate());
            }
        } catch (Exception e) {
            newRecord.setModifiedDateToNow();
        }

        try {
            if (createDate != null) {
                newRecord.setCreateDate(dateFormat2.parse(createDate));
            }
            else {
                newRecord.setCreateDateToNow();
            }
        } catch (Exception e) {
            newRecord.setCreateDateToNow();
        }

        // Runs after the modified-date copy, so a non-empty passwordChangedDate in the JSON
        // replaces the copied value.
        try {
            if (passwordChangedDate != null && passwordChangedDate.length() > 0) {
                newRecord.setPasswordChangedDate(dateFormat2.parse(passwordChangedDate));
            }
        } catch (Exception e) {
            // ParseException
        }

        // encryptedData is stored even when it is empty, while noteData below is kept only when it
        // is non-empty.
        if (encryptedData != null) {
            newRecord.put("encryptedData", encryptedData);
        }

        if (noteData != null && noteData.length() > 0) {
            newRecord.put("noteData", noteData);
        }

        if (attachmentList != null) {
            newRecord.put("attachments", attachmentList);
        }

        return newRecord;
    }






}
