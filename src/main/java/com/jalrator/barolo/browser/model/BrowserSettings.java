/*
 * Parses stored browser options from JSON, falling back to field defaults for anything not read.
 */
package com.jalrator.barolo.browser.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserSettings {
    public boolean autoCapture = true;
    public boolean autoFill = true;
    public boolean autoUpdateUrl = true;
    public boolean autoUpdatePassword = false;

    public static BrowserSettings fromJson(String data) {
        BrowserSettings defaultSettings = new BrowserSettings();
        try {
            JSONObject object = new JSONObject(data);
            // getBoolean throws on a missing key, so keys before it keep parsed values and later
            // ones keep defaults; for example {"autoCapture":false} yields autoCapture false and
            // the other three at their defaults.
            defaultSettings.autoCapture = object.getBoolean("autoCapture");
            defaultSettings.autoFill = object.getBoolean("autoFill");
            defaultSettings.autoUpdateUrl = object.getBoolean("autoUpdateUrl");
            defaultSettings.autoUpdatePassword = object.getBoolean("autoUpdatePassword");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultSettings;
    }
}
