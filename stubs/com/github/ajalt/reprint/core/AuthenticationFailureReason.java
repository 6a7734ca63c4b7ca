// Stand-in for the Reprint fingerprint library, which no registry serves: why an authentication
// failed. The names are the ones the app's code calls.
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason {
    AUTHENTICATION_FAILED,
    LOCKED_OUT
}
