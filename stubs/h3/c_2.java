// Stand-in for the Reprint fingerprint library, which no registry serves, and for the fingerprint
// sensor it reads. This machine has no sensor: a touch is given through touch(), and five
// unrecognised touches in a row lock the sensor out. The names are the ones the app's code calls.
package h3;

public final class c_2 {
    private static final int MODULE_TAG = 1;
    private static final int MAX_FAILURES = 5;

    private static b_2 listener;
    private static int failures;

    /** Listens for the next touch. */
    public static synchronized void a(b_2 authenticationListener) {
        listener = authenticationListener;
    }

    /** Stops listening. */
    public static synchronized void c() {
        listener = null;
    }

    /** A finger on the sensor; recognised or not. */
    public static synchronized void touch(boolean recognised) {
        b_2 current = listener;
        if (current == null) {
            return;
        }
        if (recognised) {
            listener = null;
            failures = 0;
            current.b(MODULE_TAG);
        } else if (++failures >= MAX_FAILURES) {
            listener = null;
            current.a(a_2.LOCKED_OUT, true, "Too many attempts", MODULE_TAG, 7);
        } else {
            // A touch that is not recognised leaves the sensor listening.
            current.a(a_2.AUTHENTICATION_FAILED, false, "Not recognised", MODULE_TAG, 0);
        }
    }
}
