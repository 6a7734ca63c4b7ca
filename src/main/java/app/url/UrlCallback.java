package app.url;

/**
 * Gets the signed URL of a file, or why there is none.
 */
public interface UrlCallback {
    void onSuccess(UrlResponse urlResponse);

    void onFailure(String message);
}
