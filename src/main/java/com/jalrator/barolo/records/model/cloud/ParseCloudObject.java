/*
 * Base class for synced Parse objects. It stores an itemID, create and modified dates as formatted
 * strings, and an item state kept as an integer. The date getters parse the strings back and
 * return null on any problem.
 */
package com.jalrator.barolo.records.model.cloud;

import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ParseCloudObject extends ParseObject {

    /**
     * Time fields are separated by dots rather than colons and end with a numeric zone offset;
     * strings in any other shape fail to parse in the getters.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");

    public final void setItemId(int itemID) {
        // -1 means no id yet, so a new one comes from Util.generateUniqueId; any other value is
        // stored as it is.
        if (itemID == -1) {
            put("itemID", Util.generateUniqueId());
        } else {
            put("itemID", itemID);
        }
    }

    public final void setCreateDateToNow() {
        this.put("createDate", dateFormat.format(new Date()));
    }

    public final void setCreateDate(Date date) {
        this.put("createDate", dateFormat.format(date));
    }

    /**
     * Returns null when the key is missing, null, empty or not parseable with the pattern above.
     */
    public final Date getCreateDate() {
        if (this.has("createDate") && this.getString("createDate") != null && !this.getString("createDate").equals("")) {
            try {
                return dateFormat.parse(this.getString("createDate"));
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public final void setModifiedDate(Date date) {
        this.put("modifiedDate", dateFormat.format(date));
    }

    public final void setModifiedDateToNow() {
        this.put("modifiedDate", dateFormat.format((new Date())));
    }

    public final Date getModifiedDate() {
        if (this.has("modifiedDate") && this.getString("modifiedDate") != null && !this.getString("modifiedDate").equals("")) {
            try {
                return dateFormat.parse(this.getString("modifiedDate"));
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public final Constants.ITEM_STATES getItemState() {
        // The stored integer is mapped back to an enum through itemStateFromValue, the reverse of
        // setItemState's value.
        return Constants.ITEM_STATES.itemStateFromValue(this.getInt("itemState"));
    }

    public final void setItemState(Constants.ITEM_STATES itemState) {
        this.put("itemState", itemState.value);
    }



}
