/*
 * Result of a billing call: a response code plus a readable message built from IabHelper's
 * description of that code.
 */
package com.jalrator.barolo.util.premium;

public class IabResult {
    int responseCode;
    public String message;

    public IabResult(int response, String message) {
        responseCode = response;
        // A null or blank message is replaced by the code's description; otherwise, that
        // description is appended, e.g. "Timeout" becomes "Timeout (response: <description>)".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public final boolean isSuccess() {
        // Only response code 0 counts as success; every other code is a failure.
        return responseCode == 0;
    }

    public final boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
