/*
 * One-shot outcome of an SDK operation, with no result or error detail.
 */
package listeners;

public interface SdkCallback {
    void onSuccess();

    void onFailure();
}
