package com.jalrator.barolo.util.validator;

import android.text.TextUtils;
import android.util.Patterns;

import com.jalrator.barolo.settings.Constants;

/**
 * Validator Factory to create validators based on the Field Type
 */

public class ValidatorFactory {

    /**
     * Returns a new validator on every call; field types not listed fall back to DefaultValidator,
     * which accepts any non-null string.
     */
    public static Validator getValidator(Constants.FIELD_TYPE fieldType) {

        Validator validator;

        // A null fieldType throws NullPointerException at the switch.
        switch (fieldType) {
            case URL:
                validator = new URLValidator();
                break;
            case PhoneNumber:
                validator = new PhoneNumberValidator();
                break;
            case Email:
                validator = new EmailValidator();
                break;
            case Number:
                validator = new NumberValidator();
                break;
            // Sensitive numbers use the same rule as plain numbers.
            case SensitiveNumber:
                validator = new NumberValidator();
                break;
            case Date:
                validator = new DateValidator();
                break;
            case YearMonth:
                validator = new YearMonthValidator();
                break;
            case CreditCard:
                validator = new CreditCardValidator();
                break;
            default:
                validator = new DefaultValidator();
                break;
        }

        return validator;
    }

    /**
     * Checks whether the provided @target is a valid email
     *
     * @param target to check if its email
     * @return whether @target is an email
     */
    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before the pattern is tried.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher
                (target).matches();
    }

    /**
     * Checks whether the provided @pdfFilePath is a valid pdf file
     *
     * @param pdfFilePath to check if its pdf
     * @return whether @pdfFilePath is pdf
     */
    public static boolean isPdfFile(String pdfFilePath) {
        // Only a dot somewhere and the case-sensitive ending are checked, so "a.pdf" and "x.mypdf"
        // pass and "A.PDF" does not.
        return pdfFilePath != null && pdfFilePath.contains(".") && pdfFilePath
                .endsWith("pdf");
    }

}
