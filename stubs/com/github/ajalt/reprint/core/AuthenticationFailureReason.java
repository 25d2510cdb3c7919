// Stand-in for Reprint's AuthenticationFailureReason (com.github.ajalt.reprint, not served on Maven Central).
package com.github.ajalt.reprint.core;

/** Why a fingerprint authentication failed. */
public enum AuthenticationFailureReason {
    NO_HARDWARE, HARDWARE_UNAVAILABLE, NO_FINGERPRINTS_REGISTERED, SENSOR_FAILED, LOCKED_OUT, TIMEOUT, AUTHENTICATION_FAILED, UNKNOWN
}
