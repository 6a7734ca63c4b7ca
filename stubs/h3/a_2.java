// Stand-in for the Reprint fingerprint library, which no registry serves: why an authentication
// failed. The names are the ones the app's code calls.
package h3;

public enum a_2 {
    AUTHENTICATION_FAILED,
    LOCKED_OUT
}
