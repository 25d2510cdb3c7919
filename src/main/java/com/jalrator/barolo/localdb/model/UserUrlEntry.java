/*
 * Realm row for one URL entry of a user, holding a title, an address, a favicon address, a sort
 * position and a visit time.
 */
package com.jalrator.barolo.localdb.model;

import io.realm.RealmObject;

import java.util.Date;

public class UserUrlEntry extends RealmObject {
    private String title;
    /**
     * The address is kept in the text field and the visit time in enteredAt, with setUrl/getUrl
     * and setVisitedAt/getVisitedAt as their accessors, so the Realm column names are text and
     * enteredAt.
     */
    private String text;
    private String faviconUrl;
    private int sortOrder;
    private Date enteredAt;
    private String user;

    @Override
    public String toString() {
        // Yields the url field (see getUrl()), so stringifying an entry shows the address, or null when
        // none is set.
        return getUrl();
    }

    // Field accessors.

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVisitedAt(Date visitedAt) {
        this.enteredAt = visitedAt;
    }

    public Date getVisitedAt() {
        return enteredAt;
    }

    public void setUrl(String url) {
        this.text = url;
    }

    public String getTitle() {
        return title;
    }

    public void setFaviconUrl(String faviconUrl) {
        this.faviconUrl = faviconUrl;
    }

    public String getUrl() {
        return text;
    }

    public String getFaviconUrl() {
        return faviconUrl;
    }

    /**
     * The user field has only a setter here, so nothing in this class reads it back.
     */
    public void setUser(String user) {
        this.user = user;
    }
}
