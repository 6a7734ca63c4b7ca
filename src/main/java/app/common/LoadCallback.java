package app.common;

/**
 * Interface representing a callback for loading link preview data.
 */
public interface LoadCallback {

    /**
     * Called when the loading process starts.
     */
    void onStart();

    /**
     * Called when the result of loading link preview data is available.
     */
    void onResult(LinkPreviewData data, boolean isEmptyPreview);

    /**
     * Called when the loading process finishes.
     */
    void onFinish();
}
