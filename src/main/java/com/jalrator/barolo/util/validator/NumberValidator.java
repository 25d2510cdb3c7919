/*
 * Accepts a non-empty string of digits, optionally followed by one dot and more digits, so input
 * with a sign, spaces or commas fails.
 */
package com.jalrator.barolo.util.validator;

import java.util.regex.Pattern;

public class NumberValidator implements Validator{

    @Override
    public final boolean validate(String no) {
        if(no == null || no.length() == 0)
            return false;

        return Pattern.compile("\\d+(?:\\.\\d+)?").matcher
                (no).matches();
    }
}
