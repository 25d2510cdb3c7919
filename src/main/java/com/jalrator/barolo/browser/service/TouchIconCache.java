/*
 * Remembers which keys have been recorded, in a private shared-preferences file, and uses only the
 * presence of a key as the flag.
 */
package com.jalrator.barolo.browser.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrator.barolo.BaroloApplication;

public class TouchIconCache {

    public SharedPreferences preferences;

    public TouchIconCache() {
        this.preferences =
                BaroloApplication.getInstance().
                        getSharedPreferences("TOUCH_CACHE", Context.MODE_PRIVATE);
    }

    public final boolean isCached(String url) {
        // Only the key's presence is checked. A lookup matches only when it passes the exact
        // string given to recordDomain.
        return preferences.contains(url);
    }

    public final void recordDomain(String domain) {
        // apply updates the in-memory map at once, so isCached sees the key before the disk write
        // ends.
        preferences.edit().putBoolean(domain, true).apply();
    }
}
