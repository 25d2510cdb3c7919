/*
 * Pairs a numeric field id with a string value and converts it to and from JSON under the keys
 * "fieldID" and "val". A null value is written as "", and fromJson prints the error and returns
 * null when either key is missing or mistyped.
 */
package com.jalrator.barolo.records.model.field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper that stores a 'simple' record field.
 */
public class RecordField extends ParentField {

    public int fieldId;

    /*serialize to JSON*/
    public final JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fieldID", fieldId);
            jsonObject.put("val", value == null ? "" : value);
            return jsonObject;
        } catch (JSONException e) {
            // Returns null on a JSONException rather than a partial object.
            return null;
        }
    }

    /*read from JSON*/
    public static RecordField fromJson(JSONObject jsonObject) {
        try {
            RecordField field = new RecordField();
            field.fieldId = jsonObject.getInt("fieldID");
            field.value = jsonObject.getString("val");
            return field;
        }  catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public RecordField(int fieldId, String value) {
        this.fieldId = fieldId;
        this.value = value;
    }

    public RecordField() {
        super();
    }

}
