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

    /**
     * Tag for this store.
     */
    private static final String TAG = "UrlRepo";

    public static void recordUrlEntry(UserUrlEntry entry) {
        /**
         *  Save the url into the list
         *  If url exists just update the count
         *  else save it
         */

        Realm realm = Realm.l();
        try {
            // The lookup key is the URL after Util.stripProtocol. A new entry is stored as passed
            // in.
            String url = Util.stripProtocol(entry.getUrl());
            Realm executorRealm = Realm.l();
            UserUrlEntry systemUrl = executorRealm.b(UserUrlEntry.class)
                    .a("user", ParseUser.getCurrentUser().getObjectId())
                    .a("text", url)
                    .f();
            executorRealm.close();

            // systemUrl came from executorRealm, which is already closed, so the row is fetched
            // again through realm before it is changed.
            if(systemUrl != null) {
                UserUrlEntry existingUrl = realm.b(UserUrlEntry.class)
                        .a("user", ParseUser.getCurrentUser().getObjectId())
                        .a("text", url)
                        .f();
                if (existingUrl != null) {
                    realm.b();
                    // sortOrder grows by one on each repeat entry.
                    existingUrl.setSortOrder(existingUrl.getSortOrder() + 1);
                    realm.c();
                }
            }else{
                realm.b();
                UserUrlEntry urlEntry = realm.a(entry);
                // Starts empty, and updateUrlEntry fills it in later.
                urlEntry.setFaviconUrl("");
                urlEntry.setUser(ParseUser.getCurrentUser().getObjectId());
                realm.c();
            }
        } catch (Exception e) {
            LogUtil.logDebug(e.getMessage());
        }finally {
            realm.close();
        }
    }

    /**
     * url must match the stored text exactly, since no stripping happens here. If there is no
     * match, nothing changes.
     */
    public static void updateUrlEntry(String url, String faviconUrl) {
        Realm realm = Realm.l();

        UserUrlEntry urlEntry = realm.b(UserUrlEntry.class)
                .a("user", ParseUser.getCurrentUser().getObjectId())
                .a("text", url).f();

        if (urlEntry != null) {
            realm.b();
            urlEntry.setFaviconUrl(faviconUrl);
            LogUtil.logDebug(url + " " + faviconUrl);
            realm.c();
        }

        realm.close();
    }

    public static List<UserUrlEntry> getUrlEntries() {
        Realm realm = Realm.l();

        // Sort.DESCENDING on enteredAt puts the most recent entries first.
        RealmResults<UserUrlEntry> entries = realm.b(UserUrlEntry.class)
                .a("user", ParseUser.getCurrentUser().getObjectId())
                .a("enteredAt", Sort.DESCENDING);

        List<UserUrlEntry> result = new ArrayList<>(realm.a(entries));
        realm.close();
        return result;
    }

    /**
     * Limited to the current user's entries.
     */
    public static void clearUrlEntries() {
        Realm realm = Realm.l();
        realm.b();
        realm.b(UserUrlEntry.class).a("user", ParseUser.getCurrentUser().getObjectId()).e().a();
        realm.c();
        realm.close();
    }
}
