/*
 * Parse object stored in the attachmentsTable class, describing one attachment file. It builds
 * local file paths under the app's files directory, writes selected fields as a JSON string, and
 * converts itself into a LocalAttachment for local storage. The attachment and its thumbnail use
 * the same file name in two different folders.
 */
package com.jalrator.barolo.records.model.cloud;

import android.content.Context;

import com.jalrator.barolo.localdb.model.LocalAttachment;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("attachmentsTable")
public class Attachment extends ParseObject {
    public final String getAttachmentPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/mSecure5/attachments/" + getAttachmentFileName();
    }

    public static String getAttachmentPath(Context context, String attachmentFileName) {
        return context.getFilesDir().getAbsolutePath() + "/mSecure5/attachments/" + attachmentFileName;
    }

    public final String getThumbnailPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/mSecure5/attachments_thumbnail/" + getAttachmentFileName();
    }

    /**
     * Returns null when the attachmentFileName key is absent.
     */
    public final String getAttachmentFileName() {
        if (this.has("attachmentFileName")) {
            return this.getString("attachmentFileName");
        }

        return null;
    }

    public static ParseQuery<Attachment> queryAll() {
        return ParseQuery.getQuery(Attachment.class);
    }

    /**
     * org.json drops a key whose value is null, so a missing file name or type is left out of the
     * JSON instead of being written as null. originalFileName is added only when it is present. A
     * JSONException makes this method return null.
     */
    public final String toJsonString() {
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("attachmentFileName", getAttachmentFileName());
            jObj.put("type", getString("type"));
            if (getString("originalFileName") != null) {
                jObj.put("originalFileName", getString("originalFileName"));
            }

            return jObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final LocalAttachment toLocalAttachment() {
        LocalAttachment newAtt = new LocalAttachment();
        newAtt.setAttachmentFileName(getAttachmentFileName());
        newAtt.setType(getString("type"));
        // The cache name is the objectId of the user pointer, so the user field must be set before
        // this conversion.
        newAtt.setCacheName(getParseUser("user").getObjectId());

        // An attachment that has not been saved yet has no objectId, and the local copy keeps its
        // own default.
        if (getObjectId() != null) {
            newAtt.setObjectId(getObjectId());
        }

        if (getString("originalFileName") != null) {
            newAtt.setOriginalFileName(getString("originalFileName"));
        }

        return newAtt;
    }


}
