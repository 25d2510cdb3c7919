package com.jalrator.barolo.util.validator;

/**
 * A month as the month/year picker writes it: MM/yyyy.
 */
public class YearMonthValidator implements Validator {

    @Override
    public final boolean validate(String month) {
        return month != null && month.matches("(0[1-9]|1[0-2])/\\d{4}");
    }
}
