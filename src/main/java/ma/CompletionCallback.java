package ma;

/**
 * A request waiting to be sent over the brand's connection; run once the connection can carry it.
 */
public interface CompletionCallback {
    void onComplete();
}
