/*
 * Accepts a non-empty string of digits, optionally followed by one dot and more digits, and no
 * longer than 19 characters, dot included.
 */
package com.jalrator.barolo.util.validator;

import java.util.regex.Pattern;

public class CreditCardValidator implements Validator{

    @Override
    public final boolean validate(String no) {
        if(no == null || no.length() == 0)
            return false;

        boolean validNumber = Pattern.compile("\\d+(?:\\.\\d+)?").matcher
                (no).matches();
        boolean validLength = no.length() <= 19;

        return validNumber && validLength;
    }
}
