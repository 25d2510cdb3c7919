/*
 * Contract for field validators: each one reports whether a given string is acceptable.
 */
package com.jalrator.barolo.util.validator;

public interface Validator {
    boolean validate(String target);
}
