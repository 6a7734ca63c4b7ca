/*
 * Callback that reports either a success or a failure with its exception.
 */
package app.callback;

public interface ResultCallback {
    void onSuccess();

    void onFailure(Exception e);
}
