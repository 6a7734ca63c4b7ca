/*
 * Declares what the hosting activity must do for the page and its links; UrlHandler casts its most
 * recently loaded activity to this type, so that activity has to implement it.
 */
package webview;

import java.util.Map;

/**
 * The page's calls through the JavaScript bridge, handed on to the hosting activity.
 */
public interface WebViewListener {
    void share(String shareContent);

    void navigateHome();

    void goBack();

    void onReloadUrl();

    void launchGame(String url);

    void showLoginDialog(int requestCode, int initialLayoutState, String webViewUrl);

    void showRequestDialog(int requestCode, int initialLayoutState, String webViewUrl);

    void refreshConfiguration();

    void setWebViewActive(boolean active);

    void updateAnalyticsConsent();

    void setNavigatorEnabled(boolean enabled);

    void onWebReady();

    void onSessionToken(String token);

    void showRateMyAppIfEligible();

    /**
     * UrlHandler.handleNavigation calls this with the action "launch" as the title and a relative
     * link already joined to the assets URL.
     */
    void openOverlay(String title, String url, Map<String, String> headers);
}
