package com.jalrator.barolo.util.validator;

/**
 * Used for phone fields; every input passes, null included.
 */
public class PhoneNumberValidator implements Validator{
    @Override
    public final boolean validate(String no) {
        //accepts any input as a phone number
        return true;
    }
}
