/*
 * Caches Typefaces loaded from asset paths, so each path is read once per process. A failed load
 * returns null and is not cached, so later calls retry it.
 */
package com.jalrator.barolo.util.helper;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {

        private static Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

        public static Typeface getTypeface(String fontname, Context context) {
            Typeface typeface = cache.get(fontname);

            if (typeface == null) {

                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), fontname);
                } catch (Exception e) {
                    return null;
                }

                cache.put(fontname, typeface);
            }

            return typeface;
        }
    }
