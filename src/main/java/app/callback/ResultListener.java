/*
 * Listener told when an operation completes or fails with an exception.
 */
package app.callback;

public interface ResultListener {
    void onError(Exception e);

    void onComplete();
}
