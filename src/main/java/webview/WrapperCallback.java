package webview;

import android.webkit.WebResourceRequest;

/**
 * What the web views, their clients and the overlay ask of the activity that hosts them.
 */
public interface WrapperCallback {
    void launchGame(String url);

    void showSnackbarMessage(int message);

    void onLoginComplete();

    void interceptRequest(WebResourceRequest request);

    void goBack();

    void onRequireLogin();

    void showWrapperIfReady();
}
