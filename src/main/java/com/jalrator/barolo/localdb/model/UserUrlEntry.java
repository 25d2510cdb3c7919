package com.jalrator.barolo.localdb.model;

import io.realm.aa;
import io.realm.aj;
import io.realm.internal.n;

import java.util.Date;

/**
 * A saved URL with title, favicon URL, sort position and last visit time.
 */
public class UserUrlEntry extends aa implements aj {
    private String title;
    private String url;
    private String faviconUrl;
    private int sortOrder;
    private Date visitedAt;

    {
        if (this instanceof n) {
            ((n) this).c_();
        }
    }

    @Override
    public String toString() {
        // Yields the url field (see d()), so stringifying an entry shows the address, or null when
        // none is set.
        return d();
    }

    // Field accessors required by the Realm proxy interface.

    @Override
    public int a() {
        return sortOrder;
    }

    @Override
    public void a(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public void a(String title) {
        this.title = title;
    }

    @Override
    public void a(Date visitedAt) {
        this.visitedAt = visitedAt;
    }

    @Override
    public Date b() {
        return visitedAt;
    }

    @Override
    public void b(String url) {
        this.url = url;
    }

    @Override
    public String c() {
        return title;
    }

    @Override
    public void c(String faviconUrl) {
        this.faviconUrl = faviconUrl;
    }

    @Override
    public String d() {
        return url;
    }

    @Override
    public String e() {
        return faviconUrl;
    }
}
