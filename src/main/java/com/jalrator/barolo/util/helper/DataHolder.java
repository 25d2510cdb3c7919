/*
 * Process-wide map from string keys to weakly held objects. A value can vanish once nothing else
 * references it, and get then returns null; an unknown key also yields null through the caught
 * exception.
 */
package com.jalrator.barolo.util.helper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DataHolder {
    private static final DataHolder instance = new DataHolder();

    public final void put(String key, Object value) {

        this.values.put(key, new WeakReference<Object>(value));
    }

    public final Object get(final String key) {
        try {
            return this.values.get(key).get();
        } catch (Exception e) {

        }

        return null;
    }

    public static DataHolder getInstance() {
        return instance;
    }

    public Map<String, WeakReference<Object>> values = new HashMap<String, WeakReference<Object>>();

}
