/*
 * LocalGroup is the Realm copy of a Group. Create and modified dates are stored as strings and
 * parsed back on every read, so an unset or malformed string simply reads as null. toJson produces
 * the exported JSON text, and toGroup builds a Parse Group that either references an existing
 * remote object or is a new one. Item state is kept as the raw int of ITEM_STATES.
 */
package com.jalrator.barolo.localdb.model;

import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.settings.Constants.ITEM_STATES;
import com.jalrator.barolo.util.LogUtil;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.realm.RealmObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Realm copy of a Group. Create and modified dates are kept as strings in dateFormat's pattern,
 * while modifiedAt (the sync date) is kept as a Date.
 */
public class LocalGroup extends RealmObject{
    private static final String TAG = LocalGroup.class.getSimpleName();
    /**
     * This format is public and shares its pattern with Group's, so Group.fromJson can parse the
     * strings written here.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");

 	private int 		itemID;
    private int         itemState;
    private String 		iconName;
    private String 		name;
    private Date    	modifiedAt;
    private String 		createDate;
    private String 		modifiedDate;
    private String 		sortKey;
    private String      objectId;
    private String      user;

    /**
     * parse(null) throws, and that exception is caught here, so both an unset string and a
     * malformed string yield null. The method is private and is used only by toJson and toGroup.
     */
    private Date getCreateDate() {
        try {
            return dateFormat.parse(getCreateDateString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Precondition: createDate must be non-null, because format(null) throws NullPointerException.
     */
    public void setCreateDate(Date createDate) {
        this.setCreateDateString(dateFormat.format(createDate));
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

    /**
     * Only the string-form modified date is updated; the sync date in modifiedAt is left as it is.
     */
    public void setModifiedDateNow() {
        this.setModifiedDateString(dateFormat.format(new Date()));
    }

    public void setSyncDateNow() {
        this.setSyncDate(new Date());
    }

    /**
     * The enum's int value is stored, so getItemState returns that int and not the enum.
     */
    public void setItemState(ITEM_STATES state) {
        this.setItemState(state.value);
    }

    public String toJson() {
        try {
            JSONObject object = new JSONObject();

            object.put("itemID"	    , this.getItemId());
            // The stored int is passed through ITEM_STATES.itemStateFromValue, and the value of
            // the resulting enum is what gets written.
            object.put("itemState"  , ITEM_STATES.itemStateFromValue(this.getItemState()).value);

            // Null and empty strings are both left out of the JSON.
            if (this.getIconName() != null && this.getIconName().length() > 0)
                object.put("iconName", this.getIconName());
            if (this.getName() != null && this.getName().length() > 0)
                object.put("name", this.getName());
            // Dates are parsed and then formatted again, so a malformed stored string is left out
            // instead of being copied as it is.
            if (this.getCreateDate() != null)
                object.put("createDate", dateFormat.format(this.getCreateDate()));
            if (this.getModifiedDate() != null)
                object.put("modifiedDate", dateFormat.format(this.getModifiedDate()));

            return object.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A real objectId produces a reference to that remote group; a null id or "-1" produces a new
     * Group. Any exception is logged and null is returned.
     */
    public Group toGroup() {
        try {
            Group group;
            // "-1" marks a group that has no remote object yet
            if (this.getObjectId() != null && !this.getObjectId().equals("-1"))           group = ParseObject.createWithoutData(Group.class, this.getObjectId());
            else                                                                          group = new Group();

            group.setItemId(this.getItemId());
            group.put("name", this.getName());
            group.setItemState(ITEM_STATES.itemStateFromValue(this.getItemState()));
            group.put("user", ParseUser.getCurrentUser());

            // Only dates that parse are copied, so the Group keeps whatever it already holds for
            // the others.
            if (this.getIconName() != null)     group.setIconName(this.getIconName());
            if (this.getCreateDate() != null)   group.setCreateDate(this.getCreateDate());
            if (this.getModifiedDate() != null) group.setModifiedDate(this.getModifiedDate());

            return group;
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {
        // Returns null when no name is set.
        return this.getName();
    }

    public void setItemId(int itemId) {
        this.itemID = itemId;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setItemState(int itemState) {
        this.itemState = itemState;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreateDateString(String createDate) {
        this.createDate = createDate;
    }

    public void setSyncDate(Date syncDate) {
        this.modifiedAt = syncDate;
    }

    public void setModifiedDateString(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public int getItemId() {
        return itemID;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public int getItemState() {
        return itemState;
    }

    public String getIconName() {
        return iconName;
    }

    public String getName() {
        return name;
    }

    public String getCreateDateString() {
        return createDate;
    }

    public String getModifiedDateString() {
        return modifiedDate;
    }

    public String getSortKey() {
        return sortKey;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setUserId(String userId) {
        this.user = userId;
    }

    public Date getSyncDate() {
        return modifiedAt;
    }
}
