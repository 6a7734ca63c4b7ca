package web;

import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * Settles the wrapper's web view once its page is ready: the page's cookies, such as the login,
 * are kept.
 */
public final class WebViewConfigurator {
    public void configure(WebView webView) {
        CookieManager.getInstance().flush();
    }
}
