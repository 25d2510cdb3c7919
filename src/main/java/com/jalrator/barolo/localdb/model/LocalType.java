package com.jalrator.barolo.localdb.model;

import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.LogUtil;
import com.parse.ParseUser;

import io.realm.aa;
import io.realm.internal.n;
import io.realm.o;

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
public class LocalType extends aa implements o {
    /**
     * Default date format for dates stored as Strings.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");
    private static final String TAG = "LocalType";
    private int itemId;
    private String iconName;
    private int itemState;
    private String singularName;
    private String pluralName;
    private String createDate;
    private String modifiedDate;
    private String typeFieldsJson;
    private String userId;
    private String objectId;
    private Date modifiedAt;

    {
        if (this instanceof n) {
            ((n) this).c_();
        }
    }

    /**
     * Marks this type as changed by setting the modifiedAt attribute to current date.
     */
    public final void markModified() {
        // Sets only modifiedAt (see c(Date)). The modifiedDate string is left as is;
        // setModifiedNow updates that one.
        c(new Date());
    }

    /**
     * Returns null when the stored string is null or does not match DATE_FORMAT, so callers treat
     * a bad date as absent.
     */
    private Date parseCreateDate() {
        try {
            return DATE_FORMAT.parse(l());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * createDate must be non-null, because formatting a null date throws.
     */
    public final void setCreateDate(Date createDate) {
        final String stringDate = DATE_FORMAT.format(createDate);
        this.d(stringDate);
    }

    /**
     * Parse the modified date string into a date.
     *
     * @return date for the modified date string
     */
    public final Date parseModifiedDate() {
        // Null when the stored string is missing or does not match DATE_FORMAT.
        try {
            return DATE_FORMAT.parse(m());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * modifiedDate must be non-null, because formatting a null date throws.
     */
    public final void setModifiedDate(Date modifiedDate) {
        final String stringDate = DATE_FORMAT.format(modifiedDate);
        this.e(stringDate);
    }

    /**
     * Sets modified time to now
     */
    public final void setModifiedNow() {
        // Updates only the modifiedDate string; modifiedAt is not touched.
        final String stringDate = DATE_FORMAT.format(new Date());
        this.e(stringDate);
    }

    public final void setItemState(Constants.ITEM_STATES itemState) {
        // Stores the enum's numeric value. toJson and toType map it back through
        // itemStateFromValue.
        this.b(itemState.value);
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
            f(array.toString());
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
            JSONArray array = new JSONArray(n());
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
            jsonObject.put("itemID", this.g());
            // Written as the enum's value after a round trip, not as the raw stored int.
            jsonObject.put("itemState", Constants.ITEM_STATES.itemStateFromValue(this.h()).value);

            // Null and empty strings are left out of the JSON rather than written as "".
            if (i() != null && i().length() > 0) {
                jsonObject.put("iconName", this.i());
            }
            if (j() != null && j().length() > 0) {
                jsonObject.put("singularName", this.j());
            }
            if (k() != null && k().length() > 0) {
                jsonObject.put("pluralName", this.k());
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
                jsonObject.put("typeFields", new JSONArray(this.n()));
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
        if (this.p() != null && !this.p().equals("-1")) {
            parseType = Type.createWithoutData(Type.class, this.p());
        } else {
            parseType = new Type();
        }

        try {
            parseType.setItemId(this.g());
            parseType.put("singularName", this.j());
            parseType.put("pluralName", this.k());
            parseType.setItemState(Constants.ITEM_STATES.itemStateFromValue(this.h()));
            // The owner is always the current session user, not the stored userId.
            parseType.put("user", ParseUser.getCurrentUser());

            // Only null is skipped here, so an empty icon name is still copied, unlike in toJson.
            if (this.i() != null) {
                parseType.setIconName(this.i());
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

    // Field accessors required by the Realm proxy interface.

    @Override
    public void a(int itemId) {
        this.itemId = itemId;
    }

    @Override
    public void a(String iconName) {
        this.iconName = iconName;
    }

    @Override
    public void b(int itemState) {
        this.itemState = itemState;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void b(String singularName) {
        this.singularName = singularName;
    }

    @Override
    public void c(String pluralName) {
        this.pluralName = pluralName;
    }

    @Override
    public void c(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    @Override
    public void d(String createDate) {
        this.createDate = createDate;
    }

    @Override
    public void e(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    @Override
    public void f(String typeFieldsJson) {
        this.typeFieldsJson = typeFieldsJson;
    }

    @Override
    public int g() {
        return itemId;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void g(String userId) {
        this.userId = userId;
    }

    @Override
    public int h() {
        return itemState;
    }

    @Override
    public void h(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public String i() {
        return iconName;
    }

    @Override
    public String j() {
        return singularName;
    }

    @Override
    public String k() {
        return pluralName;
    }

    @Override
    public String l() {
        return createDate;
    }

    @Override
    public String m() {
        return modifiedDate;
    }

    @Override
    public String n() {
        return typeFieldsJson;
    }

    @Override
    public String o() {
        return userId;
    }

    @Override
    public String p() {
        return objectId;
    }

    /**
     * The Date set by markModified, kept apart from the modifiedDate string.
     */
    @Override
    public Date q() {
        return modifiedAt;
    }
}
