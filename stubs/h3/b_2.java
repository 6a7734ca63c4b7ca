// Stand-in for the Reprint fingerprint library, which no registry serves: the listener of an
// authentication. The names are the ones the app's code calls.
package h3;

public interface b_2 {
    /** The touch failed: the reason, whether the library fell back, a message, the module tag
     * and the error code. */
    void a(a_2 reason, boolean fatal, CharSequence message, int moduleTag, int errorCode);

    /** The touch was recognised by the given module. */
    void b(int moduleTag);
}
