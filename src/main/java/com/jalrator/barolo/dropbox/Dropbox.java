/*
 * Keeps one lazily created object holding the app's private "PREFS" preferences, where a stored
 * "ACCESS_TOKEN" entry marks the Dropbox account as linked. Sign-in is started through the SDK's
 * AuthActivity. Unlinking revokes the token through the client held by DropboxClientFactory, then
 * removes the stored token whatever the outcome. The two lookup methods list folders under a path
 * named by the current Parse user's object id and return the matching file metadata, or null when
 * no user is signed in, nothing matches or the listing fails.
 */
package com.jalrator.barolo.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.auth.DbxUserAuthRequests;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

public class Dropbox {
    //region Members
    private static final String TAG = "Dropbox";
    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static Dropbox instance = null;

    /**
     * The prefs used to store the access token.
     */
    public SharedPreferences prefs;
    //endregion

    //region Constructor & Initializer
    private Dropbox() {
        // Reads the application singleton, so the application must exist before the first
        // getInstance call.
        prefs = BaroloApplication.getInstance().getSharedPreferences(
                "PREFS", Context.MODE_PRIVATE);
    }

    public static Dropbox getInstance() {
        if (instance == null) {
            instance = new Dropbox();
        }
        return instance;
    }
    //endregion

    public final String getAccessToken() {
        return prefs.getString("ACCESS_TOKEN", null);
    }

    public final boolean isLinked() {
        // Linked only means a token string is stored; the token is not checked with Dropbox here.
        return prefs.getString("ACCESS_TOKEN", null) != null;
    }

    /**
     * Starts authentication process with Dropbox
     * @param context App context
     */
    public static void startAuthentication(Context context) {
        String dropboxKey = Util.getDropboxAppKey();
        // The sign-in intent is built only when this SDK check passes; otherwise the method does
        // nothing.
        if (AuthActivity.checkAppBeforeAuth(context, dropboxKey, true)) {
            Intent dropboxIntent = AuthActivity.makeIntent(
                    context, dropboxKey, context.getString(R.string.dropbox_web_host), "1");
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                dropboxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(dropboxIntent);
        }
    }

    /**
     * unlinks user from selected Dropbox account.
     */
    public final void unlink() {
        // If revoking throws, for example because getClient returned null before init, the error
        // is only logged, clearClient is skipped and the finally block still removes the token.
        try {
            DbxUserAuthRequests auth = DropboxClientFactory.getClient().auth();
            // Revoke the access token on the Dropbox side
            auth.tokenRevoke();
            DropboxClientFactory.clearClient();
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());
        } finally {
            prefs.edit().remove("ACCESS_TOKEN").apply();
            // The sign-in's result stays in memory; settings would store its token again on resume
            AuthActivity.result = null;
        }
    }

    /**
     * Finds file from Dropbox account
     * @return File metadata
     */
    static FileMetadata findSyncFile() {
        if (ParseUser.getCurrentUser() == null)
            return null;
        // "%1s" pads to a minimum width of one, so the id comes out unchanged, e.g. "/abc123".
        String parentPath = String.format("/%1s", ParseUser.getCurrentUser().getObjectId());
        try {
            // Only the entries of this single listFolder result are checked; no further pages are
            // requested.
            for(Metadata file : DropboxClientFactory.getClient().files().listFolder(parentPath).getEntries()) {
                if (file.getName().equals("data.mssb")){
                    return (FileMetadata)file;
                }
            }
        } catch (DbxException e) {
            // A failed listing, such as a missing folder, is treated as no sync file and the
            // method returns null.
            LogUtil.logDebug("Sync file not found, uploading...");
        }
        return null;
    }

    static FileMetadata findAttachmentFile(String fileName, String fileType) {
        if (fileName == null || fileType == null)
            return null;
        if (ParseUser.getCurrentUser() == null)
            return null;

        String parentPath = String.format("/%1s", ParseUser.getCurrentUser().getObjectId());
        try {
            for(Metadata file : DropboxClientFactory.getClient().files().listFolder(
                    parentPath + (fileType.equals("icon") ? "/icons/" : "/attachments/")).getEntries()) {
                // The instanceof check skips folders that share the name.
                if (file instanceof FileMetadata && file.getName().equals(fileName)) {
                    return (FileMetadata) file;
                }
            }
        } catch (DbxException e) {
            LogUtil.logDebug("Attachment file not found, uploading...");
        }
        return null;
    }
}
