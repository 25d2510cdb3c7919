/*
 * Remembers URLs the current Parse user has entered, one Realm row per protocol-stripped URL. Each
 * time the same URL is recorded again, its sortOrder counter is bumped. updateUrlEntry attaches a
 * favicon later, getUrlEntries returns detached copies newest first by enteredAt, and
 * clearUrlEntries wipes the user's rows.
 */
package com.jalrator.barolo.localdb.repo;

import com.jalrator.barolo.localdb.model.UserUrlEntry;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline store for remembering URLs
 */
public class UrlRepo {

    private static final String TAG = "UrlRepo";

    /**
     * Any exception is logged, rolls back an open transaction and is not rethrown.
     */
    public static void recordUrlEntry(UserUrlEntry entry) {
        /**
         *  Save the url into the list
         *  If url exists just update the count
         *  else save it
         */

        Realm realm = Realm.getDefaultInstance();
        try {
            // The lookup key is the URL after Util.stripProtocol, and a new entry is stored under it.
            String url = Util.stripProtocol(entry.getUrl());
            // A second Realm instance is used only for the existence check and closed right away.
            // After that, only whether systemUrl is null is read.
            Realm executorRealm = Realm.getDefaultInstance();
            UserUrlEntry systemUrl;
            try {
                systemUrl = executorRealm.where(UserUrlEntry.class)
                        .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                        .equalTo("text", url)
                        .findFirst();
            } finally {
                executorRealm.close();
            }

            if(systemUrl != null) {
                // The row is looked up again in the outer Realm so it can be edited in that
                // Realm's transaction.
                UserUrlEntry existingUrl = realm.where(UserUrlEntry.class)
                        .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                        .equalTo("text", url)
                        .findFirst();
                if (existingUrl != null) {
                    realm.beginTransaction();
                    existingUrl.setSortOrder(existingUrl.getSortOrder() + 1);
                    realm.commitTransaction();
                }
            }else{
                realm.beginTransaction();
                // The caller's entry object is changed to hold the stripped URL before being
                // copied. The stored copy starts with an empty favicon and the current user's id.
                entry.setUrl(url);
                UserUrlEntry urlEntry = realm.copyToRealm(entry);
                urlEntry.setFaviconUrl("");
                urlEntry.setUser(ParseUser.getCurrentUser().getObjectId());
                realm.commitTransaction();
            }
        } catch (Exception e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            LogUtil.logDebug(e.getMessage());
        }finally {
            realm.close();
        }
    }

    /**
     * Matches the text field against url exactly as passed, with no protocol stripping, and does
     * nothing when no row matches.
     */
    public static void updateUrlEntry(String url, String faviconUrl) {
        Realm realm = Realm.getDefaultInstance();

        UserUrlEntry urlEntry = realm.where(UserUrlEntry.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .equalTo("text", url).findFirst();

        if (urlEntry != null) {
            realm.beginTransaction();
            urlEntry.setFaviconUrl(faviconUrl);
            LogUtil.logDebug(url + " " + faviconUrl);
            realm.commitTransaction();
        }

        realm.close();
    }

    public static List<UserUrlEntry> getUrlEntries() {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<UserUrlEntry> entries = realm.where(UserUrlEntry.class)
                .equalTo("user", ParseUser.getCurrentUser().getObjectId())
                .findAllSorted("enteredAt", Sort.DESCENDING);

        List<UserUrlEntry> result = new ArrayList<>(realm.copyFromRealm(entries));
        realm.close();
        return result;
    }

    /**
     * Only the current user's entries are deleted.
     */
    public static void clearUrlEntries() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(UserUrlEntry.class).equalTo("user", ParseUser.getCurrentUser().getObjectId()).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }
}
