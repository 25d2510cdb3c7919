/*
 * Checked exception carrying an IabResult. The public constructors build that result from a
 * response code and message, and the exception message is the result's formatted message.
 */
package com.jalrator.barolo.util.premium;

public class IabException extends Exception {

    IabResult result;

    private IabException(IabResult r) {
        this(r, (Exception) null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    private IabException(IabResult r, Exception cause) {
        super(r.message, cause);
        result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

}
