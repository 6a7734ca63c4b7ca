// Stand-in for the Reprint fingerprint library, which no registry serves, and for the fingerprint
// sensor it reads. This machine has no sensor: a touch is given through touch(), and five
// unrecognised touches in a row lock the sensor out. The names are the ones the app's code calls.
package com.github.ajalt.reprint.core;

import android.hardware.fingerprint.FingerprintManager;

public final class Reprint {
    private static final int MODULE_TAG = 1;
    private static final int MAX_FAILURES = 5;

    private static AuthenticationListener listener;
    private static int failures;

    /** Listens for the next touch. */
    public static synchronized void authenticate(AuthenticationListener authenticationListener) {
        listener = authenticationListener;
    }

    /** Stops listening. */
    public static synchronized void cancelAuthentication() {
        listener = null;
    }

    /** A finger on the sensor; recognised or not. */
    public static synchronized void touch(boolean recognised) {
        AuthenticationListener current = listener;
        if (current == null) {
            return;
        }
        if (recognised) {
            listener = null;
            failures = 0;
            current.onSuccess(MODULE_TAG);
        } else if (++failures >= MAX_FAILURES) {
            listener = null;
            current.onFailure(AuthenticationFailureReason.LOCKED_OUT, true, "Too many attempts", MODULE_TAG,
                    FingerprintManager.FINGERPRINT_ERROR_LOCKOUT);
        } else {
            // A touch that is not recognised leaves the sensor listening.
            current.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false, "Not recognised", MODULE_TAG, 0);
        }
    }
}
