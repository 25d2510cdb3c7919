/*
 * Holds a named, typed field value and converts it to and from a JSON object with the keys "name",
 * "val" and "type". toJson writes a null name or value as an empty string, so a round trip turns
 * null into "". fromJson prints the stack trace and returns null when a key is missing or has the
 * wrong type.
 */
package com.jalrator.barolo.records.model.field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper that stores a custom record field.
 */
public class CustomRecordField extends ParentField {

    public String name;

    public int type;

    /*serialize to JSON*/
    public final JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", name == null ? "" : name);
            jsonObject.put("val", value == null ? "" : value);
            jsonObject.put("type", type);
            return jsonObject;
        } catch (JSONException e) {
            // A JSONException yields null instead of an object, so callers must check the result
            // before using it.
            return null;
        }
    }

    /*read from JSON*/
    public static CustomRecordField fromJson(JSONObject jsonObject) {
        try {
            CustomRecordField field = new CustomRecordField();
            field.name = jsonObject.getString("name");
            field.value = jsonObject.getString("val");
            field.type = jsonObject.getInt("type");
            return field;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public CustomRecordField(String name, int type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public CustomRecordField() {
        super();
    }
}
