package com.jalrator.barolo.util.validator;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * A date as the date fields store it, MM/dd/yyyy, naming a real day.
 */
public class DateValidator implements Validator {

    @Override
    public final boolean validate(String date) {
        if (date == null || !date.matches("\\d{2}/\\d{2}/\\d{4}"))
            return false;

        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        format.setLenient(false);
        try {
            format.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
