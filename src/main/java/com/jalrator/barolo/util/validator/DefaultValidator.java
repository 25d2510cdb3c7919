/*
 * Accepts any non-null string, empty included, because a length is never negative.
 */
package com.jalrator.barolo.util.validator;

public class DefaultValidator implements Validator{

    @Override
    public final boolean validate(String no) {
        return no != null && no.length() >= 0;
    }
}
