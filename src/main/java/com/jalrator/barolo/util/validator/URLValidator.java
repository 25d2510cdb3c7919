/*
 * Accepts any non-null, non-empty string; no URL syntax is checked.
 */
package com.jalrator.barolo.util.validator;

public class URLValidator implements Validator {

    @Override
    public final boolean validate(String url) {

        if (url == null || url.length() == 0)
            return false;

        return true;
    }
}
