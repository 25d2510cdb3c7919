// Stand-in for Reprint's AuthenticationListener (com.github.ajalt.reprint, not served on Maven Central).
package com.github.ajalt.reprint.core;

/** Receives the outcome of {@link Reprint#authenticate(AuthenticationListener)}. */
public interface AuthenticationListener {
    void onSuccess(int moduleTag);

    /** fatal: no further callbacks follow; errorCode: the platform's fingerprint error or help code. */
    void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode);
}
