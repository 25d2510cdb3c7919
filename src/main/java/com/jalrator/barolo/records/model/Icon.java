/*
 * Parcelable icon model holding a name, a subtitle and a custom flag, with static helpers that
 * turn an icon name into a file path. Only the name and the subtitle are written to and read from
 * a Parcel, so custom is false after a round trip.
 */
package com.jalrator.barolo.records.model;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

public class Icon implements Parcelable {

    /**
     * Overwritten on every getCustomIconPath call, using the directory of the Context passed in.
     */
    private static String customIconsDir;
    /**
     * Built once when the class loads, from the external storage root.
     */
    private static final String externalIconsDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mSecure5/.icons/";

    public String name;
    public String subtitle = "";
    public boolean custom;

    protected Icon(Parcel in) {
        name = in.readString();
        subtitle = in.readString();
    }

    public static final Creator<Icon> CREATOR = new Creator<Icon>() {
        @Override
        public Icon createFromParcel(Parcel in) {
            return new Icon(in);
        }

        @Override
        public Icon[] newArray(int size) {
            return new Icon[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(subtitle);
    }

    public Icon(String name, boolean custom) {
        this.name = name;
        this.custom = custom;
    }

    /**
     * Returns null for a null or empty name; otherwise returns the custom_icons folder under the
     * app's files directory joined with the name, for example ".../custom_icons/x.png" for
     * "x.png".
     */
    public static String getCustomIconPath(String iconName, Context context) {
        customIconsDir = context.getFilesDir().getAbsolutePath() + "/mSecure5/custom_icons/";
        if (iconName != null && iconName.length() > 0) {
            return customIconsDir + iconName;
        }

        return null;
    }

    public static String getExternalIconPath(String iconName) {
        if (iconName != null && iconName.length() > 0) {
            // String.replace removes every "fav_" in the name, not only a leading one, so
            // "fav_site" becomes "site".
            iconName = iconName.replace("fav_", "");
            return externalIconsDir + iconName;
        }

        return null;
    }


}
