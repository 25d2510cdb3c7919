/*
 * Holds one field definition of a record type and converts it to and from the JSON shape stored
 * under a Type's typeFields key. toString produces the text that Type.setTypeFields parses, and
 * fromJson reads it back.
 */
package com.jalrator.barolo.types.model;

import com.jalrator.barolo.settings.Constants;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TypeField implements Serializable {

	public int fieldId;
	public String name;
	public int type;
	public boolean show = false;
	public boolean sensitive = false;
	public String label;


	/**
	 * Keys are unquoted, which JSONObject's parser accepts. label has no slot here, so it does not
	 * survive a round trip through the stored array.
	 */
	private final String template = "{fieldID:$VV, sensitive:$OO, show:$XX, name:\"$YY\", type:$ZZ}";


	public String toString() {

		// quote escapes quotes and backslashes in the name and wraps it in quotes. The substring
		// strips those outer quotes because the template supplies its own.
		String quotedName = JSONObject.quote(name);
		return template.replace("$VV",""+fieldId)
				.replace("$XX",""+show)
				.replace("$OO",""+sensitive)
				.replace("$ZZ",""+type)
				.replace("$YY",quotedName.substring(1, quotedName.length() - 1));
	}


	/**
	 * Returns null instead of throwing when fieldID, show, name or type is missing or has the
	 * wrong type.
	 */
	public static TypeField fromJson(JSONObject json) {
		try {
			TypeField field = new TypeField();
			field.fieldId = json.getInt("fieldID");
			field.show = json.getBoolean("show");
			field.name = json.getString("name");
			if ( json.has("sensitive") ) {
				field.sensitive = json.getBoolean("sensitive");
			}
			field.type = json.getInt("type");

			// Out-of-range codes are clamped to the last FIELD_TYPE constant; with 5 constants, a
			// stored 9 or -1 becomes 4.
			if ( field.type < 0 || field.type >= Constants.FIELD_TYPE.values().length ) {
				field.type = Constants.FIELD_TYPE.values().length - 1;
			}

			return field;
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		return null;

	}
}
