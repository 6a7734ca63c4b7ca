// Stand-in for the Reprint fingerprint library, which no registry serves: the listener of an
// authentication. The names are the ones the app's code calls.
package com.github.ajalt.reprint.core;

public interface AuthenticationListener {
    /** The touch failed: the reason, whether the sensor stopped listening, a message, the module tag
     * and the error code. */
    void onFailure(AuthenticationFailureReason reason, boolean fatal, CharSequence message, int moduleTag, int errorCode);

    /** The touch was recognised by the given module. */
    void onSuccess(int moduleTag);
}
