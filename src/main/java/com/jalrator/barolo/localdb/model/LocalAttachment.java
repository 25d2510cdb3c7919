/*
 * LocalAttachment is Realm-stored metadata for one attachment. It maps between a type string
 * ("pdf", "image", "file") and ATTACHMENT_TYPE, builds the on-disk paths for the file and its
 * thumbnail, and exports itself either as a JSON string or as a Parse Attachment. The user field
 * is written only through setUserId.
 */
package com.jalrator.barolo.localdb.model;

import android.content.Context;

import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.settings.Constants.ATTACHMENT_TYPE;
import com.jalrator.barolo.util.LogUtil;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.realm.RealmObject;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalAttachment extends RealmObject{
    private static final String TAG = LocalAttachment.class.getSimpleName();

    private String 	cacheName;
    private String 	attachmentFileName;
    private String 	type;
    private String  objectId;
    private String  originalFileName;
    private String  user;

    public LocalAttachment() {
    }

    /**
     * Precondition: attachmentFileName must be non-null when type is unset. The fallback matches
     * substrings anywhere in the name, so "report.pdf" gives PDF, "photo.jpg" gives IMAGE and
     * "notes.png" gives FILE.
     */
    public ATTACHMENT_TYPE getAttachmentType() {
        if (getType() == null) {
            if (this.getAttachmentFileName().contains("pdf"))
                return ATTACHMENT_TYPE.PDF;
            else if (this.getAttachmentFileName().contains("jpg"))
                return ATTACHMENT_TYPE.IMAGE;
            else
                return ATTACHMENT_TYPE.FILE;
        }
        // The strings here are the ones setAttachmentType writes; "file" and any other value fall
        // to FILE.
        switch (getType()) {
            case "pdf":
                return ATTACHMENT_TYPE.PDF;
            case "image":
                return ATTACHMENT_TYPE.IMAGE;
            default:
                return ATTACHMENT_TYPE.FILE;
        }
    }

    public void setAttachmentType(ATTACHMENT_TYPE type) {
        // A null type, like FILE, is stored as "file".
        if (type == ATTACHMENT_TYPE.PDF)            this.setType("pdf");
        else if (type == ATTACHMENT_TYPE.IMAGE)     this.setType("image");
        else                                        this.setType("file");
    }

    public String getFilePath(Context context) {
        // The file sits in the attachments folder under the app's private files directory, named
        // by attachmentFileName.
        return context.getFilesDir().getAbsolutePath() + "/mSecure5/attachments/" + getAttachmentFileName();
    }

    public String getThumbnailPath(Context context) {
        // Thumbnails use a parallel folder with the same file name, so one name locates both the
        // file and its thumbnail.
        return context.getFilesDir().getAbsolutePath() + "/mSecure5/attachments_thumbnail/" + getAttachmentFileName();
    }

    /**
     * A null type is left out, because org.json's put with a null value removes the key.
     * originalFileName is written only when it is set. On JSONException the method returns null.
     */
    public String toJson(){
        try {
            JSONObject object = new JSONObject();
            object.put("attachmentFileName"	,this.getAttachmentFileName());
            object.put("type"				,this.getType());
            if (this.getOriginalFileName() != null)
                object.put("originalFileName"	,this.getOriginalFileName());
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A real objectId produces a reference to the existing remote object, so saving it updates
     * that object rather than creating a new one. Any exception is logged and null is returned;
     * LocalRecord.toRecord drops such nulls.
     */
    public Attachment toParseAttachment() {
        try {
            Attachment attachment;
            // "-1" marks an attachment that has no remote object yet
            if (this.getObjectId() != null && !this.getObjectId().equals("-1"))     attachment = ParseObject.createWithoutData(Attachment.class, this.getObjectId());
            else                                                                    attachment = new Attachment();
            if (this.getOriginalFileName() != null) attachment.put("originalFileName", this.getOriginalFileName());
            if (this.getType() != null) attachment.put("type", this.getType());
            attachment.put("attachmentFileName", this.getAttachmentFileName());
            attachment.put("user", ParseUser.getCurrentUser());
            return attachment;
        } catch (Exception e) {
            LogUtil.logVerbose(e.getMessage());
            return null;
        }
    }

    /**
     * Same mapping as the switch in getAttachmentType. A null argument throws NullPointerException
     * from the string switch.
     */
    public static ATTACHMENT_TYPE parseType(String type) {
        switch (type) {
            case "pdf":
                return ATTACHMENT_TYPE.PDF;
            case "image":
                return ATTACHMENT_TYPE.IMAGE;
            default:
                return ATTACHMENT_TYPE.FILE;
        }
    }

    public void setAttachmentFileName(String attachmentFileName) {
        this.attachmentFileName = attachmentFileName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAttachmentFileName() {
        return attachmentFileName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public String getType() {
        return type;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getCacheName() {
        return cacheName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setUserId(String userId) {
        this.user = userId;
    }

}
