/*
 * Carries one login's identifiers and credentials and can be passed through a Parcel.
 */
package com.jalrator.barolo.browser.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrator.barolo.localdb.model.LocalRecord;

public class RecordLoginModel implements Parcelable {
    /**
     * Must read fields in exactly the order writeToParcel writes them; appName, loginUrl and
     * record are not parceled and come back null.
     */
    protected RecordLoginModel(Parcel in) {
        this.itemId = in.readInt();
        this.title = in.readString();
        this.packageName = in.readString();
        this.url = in.readString();
        this.username = in.readString();
        this.password = in.readString();
        this.subtitle = in.readString();
    }


    public static final Creator<RecordLoginModel> CREATOR = new Creator<RecordLoginModel>() {
        @Override
        public RecordLoginModel createFromParcel(Parcel in) {
            return new RecordLoginModel(in);
        }

        @Override
        public RecordLoginModel[] newArray(int size) {
            return new RecordLoginModel[size];
        }
    };


    public int itemId;
    public String title;
    public String subtitle;
    public String packageName;
    public String url;
    public String appName;
    public String loginUrl;


    public LocalRecord record;


    /**
     * Title, URL and the other strings stay null until set on the instance.
     */
    public RecordLoginModel(LocalRecord record, int itemId, String username, String password) {
        this.itemId = itemId;
        this.record = record;
        this.username = username;
        this.password = password;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is itemId, title, packageName, url, username, password, subtitle, matching
        // the Parcel constructor.
        dest.writeInt(itemId);
        dest.writeString(title);
        dest.writeString(packageName);
        dest.writeString(url);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(subtitle);
    }

    /**
     * Field initializers run before every constructor body, so both constructors overwrite these
     * defaults.
     */
    public String username = "$$$";
    public String password = "$$$";


}
