/*
 * Stores app settings for one user in a SharedPreferences file named from the user ID, and exposes
 * them through static getters and setters. getInstance must run first. It creates the singleton
 * only once but reassigns the static prefs on every call, so all later reads and writes go to the
 * file of the user most recently passed in. Each setter writes with apply, which commits
 * asynchronously. Some getters also rewrite stored values: the auto-lock delay and the account
 * type migrate old values, and the auto-sync duration is refreshed from the current Parse user.
 */
package com.jalrator.barolo.settings.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.settings.Constants.ACCOUNT_TYPE;
import com.jalrator.barolo.settings.Constants.SYNC_SETTING;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class is to deal with data related to settings
 **/
public class AppSettingModel {

    private static AppSettingModel instance = null;
    private Context context;

    /**
     * Null until getInstance runs, and every static accessor dereferences it.
     */
    public static SharedPreferences prefs;

    /**
     * Shared by the date getters and setters, so each stored date parses back through the same
     * pattern, including the zone offset.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");

    public static AppSettingModel getInstance(Context context, String userID) {

        if (instance == null) {
            instance = new AppSettingModel();
        }
        instance.context = context;
        // The file name is the literal prefix plus the user ID, so changing the prefix would leave
        // settings saved under the old name unread.
        prefs = instance.context.getSharedPreferences("APP_SETTINGS_ " + userID, Context.MODE_PRIVATE);

        return instance;
    }

    public static boolean isExists() {
        // False until markExists runs, which lets callers detect a settings file that has not been
        // initialised yet.
        return prefs.getBoolean("EXISTS", false);
    }

    public static void markExists() {
        prefs.edit().putBoolean("EXISTS", true).apply();
    }

    /*Settings Starts*/
    public static int getBrowserHomepage() {
        return prefs.getInt("browserHomepage", 0);
    }

    public static void setBrowserHomepage(int browserHomepage) {
        prefs.edit().putInt("browserHomepage", browserHomepage).apply();
    }

    public static void setScreenOrientation(String screenOrientation) {
        prefs.edit().putString("screenOrientation", screenOrientation).apply();
    }

    public static Locale getLocale() {
        String language = prefs.getString("locale", null);
        String country = prefs.getString("localeCountry", null);
        // With no language stored, the method returns null to signal that no locale was chosen,
        // and the country is used only when a language exists.
        if (language == null) return null;
        else
            return new Locale(language, country);
    }

    public static void setLocale(Locale locale) {
        // Language and country are written in two separate edits, each applied on its own.
        prefs.edit().putString("locale", locale.getLanguage()).apply();
        prefs.edit().putString("localeCountry", locale.getCountry()).apply();
    }

    public static int getBrowserLoginAssist() {
        return prefs.getInt("browserLoginAssist", 0);
    }

    public static void setBrowserLoginAssist(int browserLoginAssist) {
        prefs.edit().putInt("browserLoginAssist", browserLoginAssist).apply();
    }

    public static boolean getHideSensitiveData() {
        return prefs.getBoolean("hideSensitiveData", true);
    }

    public static void setHideSensitiveData(boolean hideSensitiveData) {
        prefs.edit().putBoolean("hideSensitiveData", hideSensitiveData).apply();
    }

    public static boolean isFingerPrintEnabled() {
        return prefs.getBoolean("isFingerPrintEnabled", false);
    }

    public static void setFingerPrintEnabled(boolean isFingerPrintEnabled) {
        prefs.edit().putBoolean("isFingerPrintEnabled", isFingerPrintEnabled).apply();
    }

    public static int getAutoLockDelay() {
        // Settings stored under version 1 are migrated to version 2 by shifting the delay by 5.
        if (prefs.contains("CURRENT_SETTINGS_VERSION") && prefs.getInt("CURRENT_SETTINGS_VERSION", 1) == 1) {
            prefs.edit().putInt("CURRENT_SETTINGS_VERSION", 2).apply();
            int delay = prefs.getInt("autoLockDelay", 0) + 5;
            setAutoLockDelay(delay);
            return delay;
        }

        return prefs.getInt("autoLockDelay", 5);
    }

    public static void setAutoLockDelay(int autoLockDelay) {
        prefs.edit().putInt("autoLockDelay", autoLockDelay).apply();
    }

    public static int getSelfDestructAttempt() {
        return prefs.getInt("selfDestructAttempt", 0);
    }

    public static void setSelfDestructAttempt(int selfDestructAttempt) {
        prefs.edit().putInt("selfDestructAttempt", selfDestructAttempt).apply();
    }

    public static boolean isRecentAppsMenu() {
        return prefs.getBoolean("recentAppsMenu", false);
    }

    public static void setRecentAppsMenu(boolean recentAppsMenu) {
        prefs.edit().putBoolean("recentAppsMenu", recentAppsMenu).apply();
    }

    public static boolean isShowInNotifications() {
        return prefs.getBoolean("showInNotifications", false);
    }

    public static void setShowInNotifications(boolean showInNotifications) {
        prefs.edit().putBoolean("showInNotifications", showInNotifications).apply();
    }

    public static boolean isAppsAutoFill() {
        return prefs.getBoolean("appsAutoFill", false);
    }

    public static void setAppsAutoFill(boolean appsAutoFill) {
        prefs.edit().putBoolean("appsAutoFill", appsAutoFill).apply();
    }

    public static ACCOUNT_TYPE getAccountType() {
        int ct = prefs.getInt("Account_Type", 0);
        // A stored 2 is rewritten as Pro and looked up as 3 for this call. Any other value is
        // mapped directly, and 0 is used when nothing is stored.
        if (ct == 2) {
            setAccountType(ACCOUNT_TYPE.Pro);
            ct = 3;
        }
        return ACCOUNT_TYPE.accountTypeFromValue(ct);
    }

    public static void setAccountType(ACCOUNT_TYPE accountType) {
        prefs.edit().putInt("Account_Type", accountType.value).apply();
        // Every non-FREE type enables the application's browser and FREE disables it, so this
        // setter also changes application-wide state. resetAccountType writes FREE without
        // touching the browser flag.
        if (accountType != ACCOUNT_TYPE.FREE) {
            BaroloApplication.getInstance().setBrowserEnabled(true);
        } else {
            BaroloApplication.getInstance().setBrowserEnabled(false);
        }
    }

    public static void resetAccountType() {
        prefs.edit().putInt("Account_Type", ACCOUNT_TYPE.FREE.value).apply();
    }

    public static boolean isBrowserAutoSubmit() {
        return prefs.getBoolean("browserAutoSubmit", false);
    }

    public static void setBrowserAutoSubmit(boolean browserAutoSubmit) {
        prefs.edit().putBoolean("browserAutoSubmit", browserAutoSubmit).apply();
    }

    public static boolean isSyncWithCloud() {
        return prefs.getBoolean("syncWithCloud", true);
    }

    public static void setSyncWithCloud(boolean syncWithCloud) {
        prefs.edit().putBoolean("syncWithCloud", syncWithCloud).apply();
    }

    public static boolean isCrashLogging() {
        return prefs.getBoolean("crashLogging", true);
    }

    public static void setCrashLogging(boolean turnedOn) {
        prefs.edit().putBoolean("crashLogging", turnedOn).apply();
    }

    public static SYNC_SETTING getSyncSetting() {
        return SYNC_SETTING.syncSettingFromValue(prefs.getInt("syncSetting", 0));
    }

    public static boolean hasSyncSetting() {
        return prefs.contains("syncSetting");
    }

    public static void setSyncSetting(SYNC_SETTING syncSetting) {
        prefs.edit().putInt("syncSetting", syncSetting.value).apply();
        // Choosing NO_SYNC also turns both automatic Wi-Fi sync and automatic Dropbox sync back
        // on.
        if (syncSetting == SYNC_SETTING.NO_SYNC) {
            setAutomaticWifiSync(true);
            setAutomaticDropboxSync(true);
        }
    }

    public static void setAutomaticWifiSync(boolean automaticWifiSync) {
        prefs.edit().putBoolean("automaticWifiSync", automaticWifiSync).apply();
    }

    public static boolean isAutomaticWifiSync() {
        return prefs.getBoolean("automaticWifiSync", true);
    }

    public static String getDpAccountEmail() {
        return prefs.getString("dpAccountEmail", "");
    }

    public static void setDpAccountEmail(String dpAccountEmail) {
        prefs.edit().putString("dpAccountEmail", dpAccountEmail).apply();
    }

    public static void setAutomaticDropboxSync(boolean automaticDropboxSync) {
        prefs.edit().putBoolean("automaticDropboxSync", automaticDropboxSync).apply();
    }

    public static boolean isAutomaticDropboxSync() {
        return prefs.getBoolean("automaticDropboxSync", true);
    }

    /*Settings Ends*/

    public static Date getLastUserMemoryCheckDate() {
        // A missing or unparsable value leaves the result null, because any exception from parsing
        // is swallowed.
        String dateStr = prefs.getString("lastUserMemoryCheckDate", null);
        Date date = null;
        try {
            date = dateFormat.parse(dateStr);
        } catch (Exception ignored) {
        }
        return date;
    }

    public static void updateLastUserMemoryCheckDate() {
        prefs.edit().putString("lastUserMemoryCheckDate", dateFormat.format(new Date())).apply();
    }

    public static void clearLastUserMemoryCheckDate() {
        // The contains check skips the edit when nothing is stored.
        if (prefs.contains("lastUserMemoryCheckDate")) {
            prefs.edit().remove("lastUserMemoryCheckDate").apply();
        }
    }

    public static void setLastRestoreDate(Date date) {
        prefs.edit().putString("lastRestoreDate", dateFormat.format(date)).apply();
    }

    public static Date getLastRestoreDate() {
        String dateStr = prefs.getString("lastRestoreDate", null);
        Date date = null;
        try {
            // Unlike the memory-check date, a missing value is checked before parsing. A parse
            // failure prints its stack trace and returns null.
            if (dateStr != null) {
                date = dateFormat.parse(dateStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Returns the auto-sync interval in milliseconds and defaults to 60000. When the current Parse
     * user has "autoSyncDuration", that value is in seconds and is cached here after multiplying
     * by 1000, so 30 becomes 30000. When the user lacks it, the cached value is removed and the
     * default applies. A current Parse user is required.
     */
    public static long getAutoSyncDuration() {
        long defTime = 60000;
        long currentAutosyncDuration = prefs.getLong("autoSyncDuration", defTime);

        if (ParseUser.getCurrentUser().has("autoSyncDuration")) {
            long autoSyncTimer = ParseUser.getCurrentUser().getInt("autoSyncDuration") * 1000;
            if (autoSyncTimer != currentAutosyncDuration) {
                prefs.edit().putLong("autoSyncDuration", autoSyncTimer).apply();
            }
        } else if (prefs.contains("autoSyncDuration")) {
            prefs.edit().remove("autoSyncDuration").apply();
        }

        return prefs.getLong("autoSyncDuration", defTime);
    }

}
