package com.jalrator.barolo.records;

import com.jalrator.barolo.activity.RootCompatActivity;

/**
 * Base of the new and edit record screens: the hooks their card photos and field editor call.
 */
public abstract class RecordActivity extends RootCompatActivity {

    /**
     * Removes the card photos (with undo).
     */
    public abstract void saveRecord();

    public abstract void setSelectedAppPackage(final String packageName);

    public abstract void clearSelectedApp();

    public abstract void setDefaultIcon();

    /**
     * True while no custom icon was picked, so the icon may follow the URL.
     */
    public abstract boolean canFetchIcon();
}
