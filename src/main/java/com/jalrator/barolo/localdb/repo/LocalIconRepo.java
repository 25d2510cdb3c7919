/*
 * Keeps the current user's custom icons as LocalIcon rows in the default Realm, looked up by file
 * name in the customIconFileName column. Icons are insert-only: saveIcon, saveAllIcons and
 * saveAllIconsIn skip file names already stored and never update them, and they write the Parse
 * object ID or "-1" as the remote name. deleteIconIfUnused checks LocalRecordRepo and
 * LocalTypeRepo before removing a row, and deleteIconFilesOlderThan clears files and rows
 * together. Methods taking a Realm rely on the caller's write transaction.
 */
package com.jalrator.barolo.localdb.repo;

import android.content.Context;

import com.jalrator.barolo.localdb.model.LocalIcon;
import com.jalrator.barolo.records.model.cloud.CustomIcon;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import io.realm.RealmResults;
import io.realm.Realm;

import java.util.Date;
import java.util.List;

public class LocalIconRepo implements ILocalIconRepo {

    /**
     * The existence check runs before any transaction begins, so a file name that is already
     * stored returns without writing anything or touching the local change dates.
     */
    public static void saveIcon(CustomIcon icon) {
        Realm realm = Realm.getDefaultInstance();

        LocalIcon existing = findIcon(realm, icon.getFileName());

        if (existing != null) {
            realm.close();
            return;
        }

        realm.beginTransaction();
        LocalIcon newIcon = realm.createObject(LocalIcon.class);
        newIcon.setUserId(icon.getParseUser("user").getObjectId());
        newIcon.setFileName(icon.getFileName());

        if (icon.getObjectId() != null) {
            newIcon.setRemoteName(icon.getObjectId());
        } else {
            newIcon.setRemoteName("-1");
        }
        Util.updateLocalChangeDates();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Finds the row whose file name equals oldName and stores newName through setRemoteName,
     * leaving the file name column unchanged. When no row matches, the transaction is cancelled
     * and nothing is written.
     */
    public static void renameIcon(String newName, String oldName) {
        Realm realm = Realm.getDefaultInstance();
        LocalIcon existing = realm.where(LocalIcon.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).
                equalTo("customIconFileName", oldName).findFirst();
        realm.beginTransaction();

        if (existing != null) {
            existing.setRemoteName(newName);
            realm.commitTransaction();
        } else {
            realm.cancelTransaction();
        }
        realm.close();
    }

    /**
     * Returns false without opening a transaction when either
     * LocalRecordRepo.existsDeletedWithIcon or LocalTypeRepo.hasTypeWithIcon reports the file
     * name. Otherwise it removes the current user's row for that file name and returns true after
     * the commit.
     */
    public static boolean deleteIconIfUnused(String iconFileName) {
        Realm realm = Realm.getDefaultInstance();
        boolean isDeleted = false;
        LocalRecordRepo localRecordRepo = new LocalRecordRepo();
        if (localRecordRepo.existsDeletedWithIcon(realm, iconFileName)) {
            realm.close();
            return false;
        }

        LocalTypeRepo localTypeRepo = new LocalTypeRepo();
        if (localTypeRepo.hasTypeWithIcon(realm, iconFileName)) {
            realm.close();
            return false;
        }

        realm.beginTransaction();
        LocalIcon existing = realm.where(LocalIcon.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).
                equalTo("customIconFileName", iconFileName).
                findFirst();

        existing.deleteFromRealm();
        isDeleted = true;

        realm.commitTransaction();
        realm.close();
        return isDeleted;
    }

    /**
     * Unlike LocalGroupRepo.findGroup, this returns the managed row, which stays valid only while
     * realm is open.
     */
    private static LocalIcon findIcon(Realm realm, String fileName) {
        LocalIcon existing = realm.where(LocalIcon.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).
                equalTo("customIconFileName", fileName).
                findFirst();

        return existing;
    }

    public static List<LocalIcon> getAllIcons() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults allIcons = realm.where(LocalIcon.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).
                findAll();

        // The rows are copied so the list can still be used after the Realm is closed.
        List<LocalIcon> retVal = realm.copyFromRealm(allIcons);
        realm.close();
        return retVal;
    }

    /**
     * Inserts each file name not yet stored, all in one transaction. Because findIcon sees rows
     * created earlier in the same transaction, a file name listed twice yields one row when its
     * user is the current user. The callback must be non-null; it runs after the commit and before
     * the close.
     */
    public static void saveAllIcons(List<CustomIcon> allIcons, OnSaveAllIconCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        for (CustomIcon item : allIcons) {
            LocalIcon existing = findIcon(realm, item.getFileName());
            if (existing == null) {
                LocalIcon newIcon = realm.createObject(LocalIcon.class);
                newIcon.setUserId(item.getParseUser("user").getObjectId());
                newIcon.setFileName(item.getFileName());

                if (item.getObjectId() != null) {
                    newIcon.setRemoteName(item.getObjectId());
                } else {
                    newIcon.setRemoteName("-1");
                }
            }
        }
        Util.updateLocalChangeDates();
        realm.commitTransaction();
        callback.onAllIconsSaved();
        realm.close();
    }

    /**
     * Does the same inserts as saveAllIcons inside the caller's write transaction, with no commit,
     * close, callback or updateLocalChangeDates call.
     */
    public static void saveAllIconsIn(Realm realm, List<CustomIcon> allIcons) {
        for (CustomIcon item : allIcons) {
            LocalIcon existing = findIcon(realm, item.getFileName());
            if (existing == null) {
                LocalIcon newIcon = realm.createObject(LocalIcon.class);
                newIcon.setUserId(item.getParseUser("user").getObjectId());
                newIcon.setFileName(item.getFileName());

                if (item.getObjectId() != null) {
                    newIcon.setRemoteName(item.getObjectId());
                } else {
                    newIcon.setRemoteName("-1");
                }
            }
        }
    }

    /**
     * Passes each icon's path and the cutoff date to Util.deleteFileIfOlder. It then deletes all
     * of the current user's icon rows in the same transaction, whether or not each file was
     * removed.
     */
    public static void deleteIconFilesOlderThan(Context context, Date date) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        RealmResults<LocalIcon> allIcons = realm.where(LocalIcon.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).
                findAll();

        for (LocalIcon localIcon : allIcons) {
            Util.deleteFileIfOlder(localIcon.getFilePath(context), date);
        }
        allIcons.deleteAllFromRealm();

        realm.commitTransaction();
        realm.close();
    }

    /**
     * Sets every row's remote name to "-1"; needs the caller's write transaction.
     */
    public static void markIconsUnsynced(Realm realm) {
        RealmResults<LocalIcon> items = realm.where(LocalIcon.class).
                equalTo("user", ParseUser.getCurrentUser().getObjectId()).
                findAll();

        for (LocalIcon item : items) {
            item.setRemoteName("-1");
        }
    }
}
