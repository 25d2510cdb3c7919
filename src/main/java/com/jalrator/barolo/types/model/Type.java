/*
 * Stores a record type as a Parse cloud object whose keys hold its names, icon and a JSON array of
 * field definitions. fromJson builds a new, unsaved Type from an imported JSON record, fills
 * defaults for state and dates, and binds the object to the current Parse user. setTypeFields and
 * getTypeFields are the write and read sides of the same "typeFields" key: one serializes
 * TypeField objects into that array, the other turns its entries back into TypeField objects.
 */
package com.jalrator.barolo.types.model;

import com.jalrator.barolo.records.model.cloud.ParseCloudObject;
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

@ParseClassName("typesTable")
public class Type extends ParseCloudObject {

	/**
	 * Parses incoming modifiedDate and createDate strings; any string that does not match this
	 * pattern makes fromJson fall back to the current time instead of failing.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");


	/**
	 * Returns null when the key has never been set; getPluralName and getIconName follow the same
	 * rule.
	 */
	public final String getSingularName() {
		if ( this.has("singularName") ) {
			return this.getString("singularName");
		}
		return null;
	}



	public final String getPluralName() {
		if ( this.has("pluralName") ) {
			return this.getString("pluralName");
		}
		return null;
	}



	/**
	 * A null icon name is ignored, so this setter cannot clear an icon that is already stored.
	 */
	public final void setIconName(String iconName) {
		if ( iconName == null ) {
			return;
		}
		this.put("iconName", iconName);
	}


	public final String getIconName() {
		if ( this.has("iconName") ) {
			return this.getString("iconName");
		}
		return null;
	}


	/**
	 * Each field is rendered through its toString template and parsed again, so the stored array
	 * holds JSONObjects at indexes 0 to n-1 in list order. put runs only after the whole loop, so
	 * a JSONException from any entry leaves the previous typeFields value untouched.
	 */
	public final void setTypeFields(List<TypeField> typeFields) {
		try {
			JSONArray jsons = new JSONArray();
			int count = 0;
			for ( TypeField typeField : typeFields ) {
				jsons.put(count, new JSONObject(typeField.toString()));
				count++;
			}
			this.put("typeFields", jsons);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Never returns null: the list is empty when nothing is stored. Entries that
	 * TypeField.fromJson cannot read are dropped, so the list may be shorter than the stored
	 * array.
	 */
	public final List<TypeField> getTypeFields() throws JSONException {
		List<TypeField> typeFields = new ArrayList<>();
		if ( this.has("typeFields") ) {
			JSONArray jsons = this.getJSONArray("typeFields");
			for ( int i = 0; i < jsons.length(); i++ ) {
				TypeField typeField = TypeField.fromJson(jsons.getJSONObject(i));
				if ( typeField != null ) {
					typeFields.add(typeField);
				}
			}
		}

		return typeFields;
	}


	// Convenience method to make queries for Type objects
	public static ParseQuery<Type> createTypeQuery() {
		return ParseQuery.getQuery(Type.class);
	}




	/**
	 * Only itemID is required, and a missing one throws JSONException. String keys absent from the
	 * input are left unset on the object rather than stored as null.
	 */
	public static Type fromJson(JSONObject json) throws JSONException {

		int id = json.getInt("itemID");
		String pluralName = null;
		if ( json.has("pluralName") ) { pluralName = json.getString("pluralName"); }
		String singularName = null;
		if ( json.has("singularName") ) { singularName = json.getString("singularName"); }
		String modifiedDate = null;
		if ( json.has("modifiedDate") ) { modifiedDate = json.getString("modifiedDate"); }
		String createDate = null;
		if ( json.has("createDate") ) { createDate = json.getString("createDate"); }
		String iconName = null;
		if ( json.has("iconName") ) { iconName = json.getString("iconName"); }

		// A record without itemState counts as active.
		Constants.ITEM_STATES itemState = Constants.ITEM_STATES.ACTIVE;
		if ( json.has("itemState") ) {
			itemState =  Constants.ITEM_STATES.itemStateFromValue(json.getInt("itemState"));
		}

		List<TypeField> typeFields = null;
		if ( json.has("typeFields") ) {
			JSONArray jsons = null;
			// typeFields may arrive as a real array or as a string holding array JSON. The
			// fallback parses the string form, and if that also fails the JSONException reaches
			// the caller.
			try {
				jsons =  json.getJSONArray("typeFields");
			} catch (Exception e) {
				jsons = new JSONArray(json.getString("typeFields"));
			}
			// Uses the strict parser below, so a single entry missing fieldID, show, name or type
			// fails the whole import. getTypeFields instead skips such entries.
			typeFields = parseTypeFields(jsons);
		}

		Type type = new Type();
		type.setItemId(id);
		// The imported type belongs to whichever user is logged in at import time.
		type.put("user", ParseUser.getCurrentUser());
		type.setItemState(itemState);
		if ( singularName != null ) {
			type.put("singularName", singularName);
		}
		if ( pluralName != null ) {
			type.put("pluralName", pluralName);
		}
		// One timestamp is shared so that both dates default to the same instant when they are
		// missing or unparseable.
		Date today = new Date();
		try {
			if ( modifiedDate != null ) {
				type.setModifiedDate(dateFormat.parse(modifiedDate));
			}
			else {
				type.setModifiedDate(today);
			}
		} catch ( Exception e ) {
			type.setModifiedDate(today);
		}
		try {
			if ( createDate != null ) {
				type.setCreateDate(dateFormat.parse(createDate));
			}
			else {
				type.setCreateDate(today);
			}
		} catch ( Exception e ) {
			type.setCreateDate(today);
		}
		if ( iconName != null ) {
			type.setIconName(iconName);
		}
		if ( typeFields != null ) {
			type.setTypeFields(typeFields);
		}

		return type;
	}


	/**
	 * Unlike TypeField.fromJson, this keeps out-of-range type codes as they are. It reads
	 * sensitive with optBoolean, so a missing key yields false.
	 */
	private static List<TypeField> parseTypeFields(JSONArray jsons) throws JSONException {

		List<TypeField> typeFields = new ArrayList<>();

		for ( int i = 0; i < jsons.length(); i++ ) {

			JSONObject fieldJson = jsons.getJSONObject(i);

			int fieldId = fieldJson.getInt("fieldID");
			boolean show = fieldJson.getBoolean("show");
			String name = fieldJson.getString("name");
			int type = fieldJson.getInt("type");


			TypeField field = new TypeField();
			field.fieldId = fieldId;
			field.name = name;
			field.show = show;
			field.type = type;
			field.sensitive = fieldJson.optBoolean("sensitive");

			typeFields.add(field);

		}

		return typeFields;
	}

}
