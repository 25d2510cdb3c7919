/*
 * Rejects null or empty input, then requires the whole string to match Android's built-in email
 * address pattern.
 */
package com.jalrator.barolo.util.validator;

import android.util.Patterns;

public class EmailValidator implements Validator{

    @Override
    public final boolean validate(String email) {
        if(email == null || email.length() == 0)
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
