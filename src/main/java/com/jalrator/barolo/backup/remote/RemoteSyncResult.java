package com.jalrator.barolo.backup.remote;

import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.records.model.cloud.CustomIcon;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.types.model.Type;

import java.util.List;

import org.json.JSONArray;

/**
 * Plain holder for the outcome of a sync: the raw JSON array beside the parsed icons, records,
 * types and groups. Nothing is set here, so each field stays null until the caller fills it.
 */
public class RemoteSyncResult {

    /**
     * Raw json synced data
     */
    public JSONArray json;

    /**
     * Raw json synced attachments (names with their Base64 data)
     */
    public JSONArray attachments;

    /**
     * Synced custom icons
     */
    public List<CustomIcon> customIcons;

    /**
     * Synced records
     */
    public List<Record> records;

    /**
     * Synced types
     */
    public List<Type> types;

    /**
     * Synced groups
     */
    public List<Group> groups;
}
