// Stand-in for Reprint (com.github.ajalt.reprint, not served on Maven Central), backed by the platform FingerprintManager.
package com.github.ajalt.reprint.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/** Fingerprint authentication through the platform FingerprintManager (API 23+). */
public final class Reprint {
    public static final int MODULE_MARSHMALLOW = 1;

    private static Context context;
    private static CancellationSignal cancellationSignal;

    private Reprint() {
    }

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    private static FingerprintManager manager() {
        if (context == null || Build.VERSION.SDK_INT < 23) return null;
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    @SuppressWarnings("MissingPermission")
    public static boolean isHardwarePresent() {
        FingerprintManager fm = manager();
        return fm != null && fm.isHardwareDetected();
    }

    @SuppressWarnings("MissingPermission")
    public static boolean hasFingerprintRegistered() {
        FingerprintManager fm = manager();
        return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
    }

    /** Starts listening for a fingerprint; the result goes to the listener on the main thread. */
    @TargetApi(23)
    @SuppressWarnings("MissingPermission")
    public static void authenticate(final AuthenticationListener listener) {
        FingerprintManager fm = manager();
        if (fm == null || !fm.isHardwareDetected()) {
            listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true, null, MODULE_MARSHMALLOW, 0);
            return;
        }
        if (!fm.hasEnrolledFingerprints()) {
            listener.onFailure(AuthenticationFailureReason.NO_FINGERPRINTS_REGISTERED, true, null, MODULE_MARSHMALLOW, 0);
            return;
        }
        cancelAuthentication();
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        fm.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (cancellationSignal == signal) cancellationSignal = null;
                listener.onSuccess(MODULE_MARSHMALLOW);
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false, null, MODULE_MARSHMALLOW, 0);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                listener.onFailure(AuthenticationFailureReason.SENSOR_FAILED, false, helpString, MODULE_MARSHMALLOW, helpCode);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) return;
                AuthenticationFailureReason reason;
                switch (errorCode) {
                    case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                    case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                        reason = AuthenticationFailureReason.LOCKED_OUT;
                        break;
                    case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                        reason = AuthenticationFailureReason.TIMEOUT;
                        break;
                    case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                        reason = AuthenticationFailureReason.HARDWARE_UNAVAILABLE;
                        break;
                    default:
                        reason = AuthenticationFailureReason.UNKNOWN;
                }
                if (cancellationSignal == signal) cancellationSignal = null;
                listener.onFailure(reason, true, errString, MODULE_MARSHMALLOW, errorCode);
            }
        }, null);
    }

    public static void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
