package com.jalrator.barolo.localdb.model;

import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.LogUtil;
import com.parse.ParseUser;

import io.realm.RealmObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local copy of a user-defined type. Dates are held as strings in DATE_FORMAT and the field list
 * as a JSON array string; both are converted on access.
 */
public class LocalType extends RealmObject {
    /**
     * Default date format for dates stored as Strings.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");
    private static final String TAG = "LocalType";
    private int itemID;
    private String iconName;
    private int itemState;
    private String singularName;
    private String pluralName;
    private String createDate;
    private String modifiedDate;
    private String typeFields;
    private String user;
    private String objectId;
    private Date modifiedAt;

    /**
     * Marks this type as changed by setting the modifiedAt attribute to current date.
     */
    public final void markModified() {
        // Sets only modifiedAt (see setModifiedAt). The modifiedDate string is left as is;
        // setModifiedNow updates that one.
        setModifiedAt(new Date());
    }

    /**
     * Returns null when the stored string is null or does not match DATE_FORMAT, so callers treat
     * a bad date as absent.
     */
    private Date parseCreateDate() {
        try {
            return DATE_FORMAT.parse(getCreatedAt());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * createDate must be non-null, because formatting a null date throws.
     */
    public final void setCreateDate(Date createDate) {
        final String stringDate = DATE_FORMAT.format(createDate);
        this.setCreatedAt(stringDate);
    }

    /**
     * Parse the modified date string into a date.
     *
     * @return date for the modified date string
     */
    public final Date parseModifiedDate() {
        // Null when the stored string is missing or does not match DATE_FORMAT.
        try {
            return DATE_FORMAT.parse(getModifiedDateString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * modifiedDate must be non-null, because formatting a null date throws.
     */
    public final void setModifiedDate(Date modifiedDate) {
        final String stringDate = DATE_FORMAT.format(modifiedDate);
        this.setModifiedDateString(stringDate);
    }

    /**
     * Sets modified time to now
     */
    public final void setModifiedNow() {
        // Updates only the modifiedDate string; modifiedAt is not touched.
        final String stringDate = DATE_FORMAT.format(new Date());
        this.setModifiedDateString(stringDate);
    }

    public final void setItemState(Constants.ITEM_STATES itemState) {
        // Stores the enum's numeric value. toJson and toType map it back through
        // itemStateFromValue.
        this.setItemState(itemState.value);
    }

    /**
     * Sets the list of type fields. Replaces any existing field.
     *
     * @param fields list of fields to be set
     */
    public final void setTypeFields(List<TypeField> fields) {
        // Each field's toString is re-parsed as a JSON object, so TypeField.toString must produce
        // one. Any failure, including a null list, abandons the call and keeps the previous JSON
        // string.
        try {
            JSONArray array = new JSONArray();
            int index = 0;
            for (TypeField field: fields) {
                array.put(index, new JSONObject(field.toString()));
                index++;
            }
            // Written only after every field converted, so a partial list is never stored.
            setTypeFieldsJson(array.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the type fields. If the string can't be parsed, an empty list will be returned.
     *
     * @return list of type fields.
     */
    public final List<TypeField> getTypeFields() {
        // A null or malformed string makes the JSONArray constructor throw, giving an empty list.
        // A failure part way returns the fields read so far. Entries for which fromJson returns
        // null are dropped.
        List<TypeField> fields = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(getTypeFieldsJson());
            for (int i = 0; i < array.length(); i++) {
                TypeField field = TypeField.fromJson(array.getJSONObject(i));
                if (field != null) {
                    fields.add(field);
                }
            }
        } catch (Exception e) {}
        return fields;
    }

    /**
     * Generate a JSON representation for this type.
     *
     * @return JSON representation for this type.
     */
    public final String toJson() {
        // Any exception while building makes this return null rather than throw.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("itemID", this.getItemId());
            // Written as the enum's value after a round trip, not as the raw stored int.
            jsonObject.put("itemState", Constants.ITEM_STATES.itemStateFromValue(this.getItemState()).value);

            // Null and empty strings are left out of the JSON rather than written as "".
            if (getIconName() != null && getIconName().length() > 0) {
                jsonObject.put("iconName", this.getIconName());
            }
            if (getSingularName() != null && getSingularName().length() > 0) {
                jsonObject.put("singularName", this.getSingularName());
            }
            if (getPluralName() != null && getPluralName().length() > 0) {
                jsonObject.put("pluralName", this.getPluralName());
            }
            // Dates are re-formatted from the parsed value, so an unparsable stored string is
            // omitted instead of copied.
            if (this.parseCreateDate() != null) {
                jsonObject.put("createDate", LocalType.DATE_FORMAT.format(this.parseCreateDate()));
            }
            if (this.parseModifiedDate() != null) {
                jsonObject.put("modifiedDate", LocalType.DATE_FORMAT.format(this.parseModifiedDate()));
            }

            this.getTypeFields();
            // The stored JSON is embedded only when it yields at least one valid field; otherwise
            // "typeFields" is omitted.
            if (this.getTypeFields().size() > 0) {
                jsonObject.put("typeFields", new JSONArray(this.getTypeFieldsJson()));
            }
            return jsonObject.toString();

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates a {@link Type} object representing this LocalType entity. If this entity has a Parse
     * object ID set, the type is created with that ID, otherwise a new type is created. In both
     * cases the properties held in this entity are copied onto it.
     *
     * @return type representation of this entity, or null if the properties could not be set.
     */
    public final Type toType() {
        Type parseType;
        // "-1" is the objectId marker the repos give rows with no server object. Such rows get a
        // new Type instead of a reference to an existing one.
        if (this.getObjectId() != null && !this.getObjectId().equals("-1")) {
            parseType = Type.createWithoutData(Type.class, this.getObjectId());
        } else {
            parseType = new Type();
        }

        try {
            parseType.setItemId(this.getItemId());
            parseType.put("singularName", this.getSingularName());
            parseType.put("pluralName", this.getPluralName());
            parseType.setItemState(Constants.ITEM_STATES.itemStateFromValue(this.getItemState()));
            // The owner is always the current session user, not the stored userId.
            parseType.put("user", ParseUser.getCurrentUser());

            // Only null is skipped here, so an empty icon name is still copied, unlike in toJson.
            if (this.getIconName() != null) {
                parseType.setIconName(this.getIconName());
            }
            if (this.parseCreateDate() != null) {
                parseType.setCreateDate(this.parseCreateDate());
            }
            if (this.parseModifiedDate() != null) {
                parseType.setModifiedDate(this.parseModifiedDate());
            }
        } catch (Exception e) {
            // A failure on any core property discards the whole Type.
            LogUtil.logVerbose(e.getMessage());
            return null;
        }

        // Field-list errors are only logged; the Type is still returned, without fields.
        try {
            this.getTypeFields();
            if (this.getTypeFields().size() > 0) {
                parseType.setTypeFields(this.getTypeFields());
            }
        } catch (Exception e) {
            LogUtil.logDebug(e.getMessage());
        }

        return parseType;
    }

    // Field accessors.

    public void setItemID(int itemId) {
        this.itemID = itemId;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setItemState(int itemState) {
        this.itemState = itemState;
    }

    public void setSingularName(String singularName) {
        this.singularName = singularName;
    }

    public void setPluralName(String pluralName) {
        this.pluralName = pluralName;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public void setCreatedAt(String createDate) {
        this.createDate = createDate;
    }

    public void setModifiedDateString(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setTypeFieldsJson(String typeFieldsJson) {
        this.typeFields = typeFieldsJson;
    }

    public int getItemId() {
        return itemID;
    }

    public void setUser(String userId) {
        this.user = userId;
    }

    public int getItemState() {
        return itemState;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getIconName() {
        return iconName;
    }

    public String getSingularName() {
        return singularName;
    }

    public String getPluralName() {
        return pluralName;
    }

    public String getCreatedAt() {
        return createDate;
    }

    public String getModifiedDateString() {
        return modifiedDate;
    }

    public String getTypeFieldsJson() {
        return typeFields;
    }

    public String getUser() {
        return user;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * The Date set by markModified, kept apart from the modifiedDate string.
     */
    public Date getModifiedAt() {
        return modifiedAt;
    }
}
