/*
 * Group is a Parse cloud object stored in "groupsTable", carrying a name, an icon name, an item
 * id, an item state, create and modified dates and the current Parse user. fromJson builds a new
 * Group from a JSON object. The getters return null when a key is absent. newQuery is the entry
 * point for querying groups.
 */
package com.jalrator.barolo.groups.model;

import com.jalrator.barolo.records.model.cloud.ParseCloudObject;
import com.jalrator.barolo.settings.Constants.ITEM_STATES;
import com.parse.ParseClassName;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("groupsTable")
public class Group extends ParseCloudObject {
    /**
     * Its pattern uses dots between hour, minute and second and ends with a numeric zone offset;
     * LocalGroup and LocalRecord use the same pattern, so date strings move between them
     * unchanged.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");

    public final String getName() {
        return this.has("name") ? getString("name") : null;
    }

    public final String getIconName() {
        return has("iconName") ? getString("iconName") : null;
    }

    public final void setIconName(String iconName) {
        // A null name leaves any stored icon name in place instead of clearing it.
        if (iconName == null) return;

        put("iconName", iconName);
    }

    public static ParseQuery<Group> newQuery(){
        return ParseQuery.getQuery(Group.class);
    }

    @Override
    public String toString() {
        return getName();
    }

    public static Group fromJson(JSONObject jsonObject) throws JSONException{
        Date date = new Date();
        // itemID and name are required: getInt and getString throw JSONException when they are
        // missing, and fromJson passes that exception on to its caller.
        int itemId = 	 		jsonObject.getInt("itemID");

        String modifiedDate = 	jsonObject.has("modifiedDate") ?jsonObject.getString("modifiedDate"): null;
        String createDate = 	jsonObject.has("createDate") ? 	jsonObject.getString("createDate"): null;
        String iconName = 		jsonObject.has("iconName") ?  	jsonObject.getString("iconName"): null;
        String name = 			jsonObject.getString("name");
        // A missing itemState defaults to ACTIVE.
        ITEM_STATES itemState = jsonObject.has("itemState") ?
                ITEM_STATES.itemStateFromValue(jsonObject.getInt("itemState")): ITEM_STATES.ACTIVE;

        Group parseGroup = new Group();
        parseGroup.setItemId(itemId);
        parseGroup.put("user", ParseUser.getCurrentUser());
        parseGroup.setItemState(itemState);

        // When a date is absent or fails to parse, the time of this call is used instead; if both
        // dates fall back, they share that single Date instance.
        try {
            if (modifiedDate != null) {
                parseGroup.setModifiedDate(dateFormat.parse(modifiedDate));
            } else  parseGroup.setModifiedDate(date);
        } catch (Exception ex) {
            parseGroup.setModifiedDate(date);
        }
        try {
            if (createDate != null) {
                parseGroup.setCreateDate(dateFormat.parse(createDate));
            } else parseGroup.setCreateDate(date);
        } catch (Exception ex) {
            parseGroup.setCreateDate(date);
        }
        if (iconName != null)   parseGroup.setIconName(iconName);
        parseGroup.put("name", name);

        return parseGroup;
    }
}
