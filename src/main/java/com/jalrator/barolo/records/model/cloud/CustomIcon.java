/*
 * Parse object stored in the customIconsTable class. It exposes the icon's file name and maps a
 * file name to its local path.
 */
package com.jalrator.barolo.records.model.cloud;

import android.content.Context;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("customIconsTable")
public class CustomIcon extends ParseObject {
    public final String getFileName() {
        if (this.has("customIconFileName")) {
            return this.getString("customIconFileName");
        }

        return null;
    }

    public static ParseQuery<CustomIcon> queryAll() {
        return ParseQuery.getQuery(CustomIcon.class);
    }

    /**
     * Uses the same custom_icons folder as Icon.getCustomIconPath, so both helpers resolve a name
     * to the same file.
     */
    public static String getFilePath(Context context, String fileName) {
        return context.getFilesDir().getAbsolutePath() + "/mSecure5/custom_icons/" + fileName;
    }
}
