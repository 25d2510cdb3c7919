/*
 * LocalIcon is a Realm row that links a custom icon's local file name to its remote name, Parse
 * objectId and user id; getFilePath resolves the file within the custom icons folder under the
 * app's private files directory.
 */
package com.jalrator.barolo.localdb.model;

import android.content.Context;

import io.realm.RealmObject;

public class LocalIcon extends RealmObject {
    private static final String TAG = LocalIcon.class.getSimpleName();

    private String customIconFileName;
    private String remoteName;
    private String objectId;
    private String user;

    public LocalIcon() {
    }

    public String getFilePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/mSecure5/custom_icons/" + getFileName();
    }

    public String getFileName() {
        return customIconFileName;
    }

    public void setFileName(String fileName) {
        this.customIconFileName = fileName;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setUserId(String userId) {
        this.user = userId;
    }
}
