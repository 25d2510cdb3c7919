/*
 * Turns a remote JSON response into lists of types, groups and records, which callers read from
 * the public fields after calling processResponse. The lists start empty in the constructor and
 * are only appended to, so calling processResponse again adds to what earlier calls collected.
 * Each section is optional and has its own key check. Parse failures are logged at verbose level
 * and swallowed, not thrown, so a bad entry loses only that entry and a bad array loses only that
 * section.
 */
package com.jalrator.barolo.backup.remote;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDbProcess {

    private static final String TAG = "RemoteDbProcess";

    /**
     * Records parsed from the remote response
     */
    public List<Record> records;

    /**
     * Types parsed from the remote response
     */
    public List<Type> types;

    /**
     * Groups parsed from the remote response
     */
    public List<Group> groups;

    /**
     * The lists are created here so processResponse can add to them without null checks. A
     * response without a given key leaves that list empty, not null.
     */
    public RemoteDbProcess() {
        records = new ArrayList<>();
        types = new ArrayList<>();
        groups = new ArrayList<>();
    }

    /**
     * Sections run in a fixed order: types, then groups, then records. For example, a response
     * with only "recordsList" holding three objects, one of which fails Record.fromJson, leaves
     * types and groups empty and gives records two entries.
     */
    public final void processResponse(JSONObject resObj) {

        if (resObj.has("typesList")) {
            try {
                // getJSONArray throws JSONException when the key's value is not an array, and the
                // outer catch then skips only this section.
                JSONArray types = resObj.getJSONArray("typesList");

                LogUtil.logDebug("RemoteDbProcess doProcessTypes");

                if (types != null && types.length() > 0) {
                    for (int i = 0; i < types.length(); i++) {
                        // The inner try keeps the loop going: a failing element is logged and the
                        // next index is tried.
                        try {
                            Type type = Type.fromJson(types.getJSONObject(i));
                            this.types.add(type);
                        } catch (JSONException ex1) {
                            LogUtil.logVerbose(ex1.getMessage());
                        }
                    }
                }
            } catch (JSONException ex2) {
                LogUtil.logVerbose(ex2.getMessage());
            }
        }

        if (resObj.has("groupsList")) {
            try {
                JSONArray groups = resObj.getJSONArray("groupsList");

                LogUtil.logDebug("RemoteDbProcess doProcessGroups");

                if (groups != null && groups.length() > 0) {
                    for (int i = 0; i < groups.length(); i++) {
                        try {
                            Group group = Group.fromJson(groups.getJSONObject(i));
                            this.groups.add(group);
                        } catch (JSONException ex1) {
                            LogUtil.logVerbose(ex1.getMessage());
                        }
                    }
                }
            } catch (JSONException ex2) {
                LogUtil.logVerbose(ex2.getMessage());
            }
        }

        if (resObj.has("recordsList")) {
            try {
                JSONArray records = resObj.getJSONArray("recordsList");

                LogUtil.logDebug("RemoteDbProcess doProcessRecords");

                if (records != null && records.length() > 0) {
                    for (int i = 0; i < records.length(); i++) {
                        try {
                            Record record = Record.fromJson(records.getJSONObject(i));

                            // Favicon fetch and restore run only for records not in the
                            // PERMANENTLY_DELETED state, using the application context. The record
                            // is added below either way.
                            if (record.getItemState() != Constants.ITEM_STATES.PERMANENTLY_DELETED) {
                                Util.fetchFavIcon(record, BaroloApplication.getInstance()
                                        .getApplicationContext());
                                Util.restoreFavIcon(record, BaroloApplication.getInstance()
                                        .getApplicationContext());
                            }
                            this.records.add(record);
                        } catch (JSONException ex1) {
                            LogUtil.logVerbose(ex1.getMessage());
                        }
                    }
                }
            } catch (JSONException ex2) {
                LogUtil.logVerbose(ex2.getMessage());
            }
        }
    }
}
