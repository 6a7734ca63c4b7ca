package webview;

import android.app.Activity;
import android.net.Uri;

import java.util.Map;

/**
 * Handles the actions that the wrapper's links carry as a query parameter (such as "launch" or
 * "home"). The handler that was last loaded is the one whose activity opens games and goes home.
 */
public final class UrlHandler {
    private static UrlHandler active;

    private final Activity activity;
    private final String assetsUrl;

    public UrlHandler(Activity activity, String assetsUrl) {
        this.activity = activity;
        this.assetsUrl = assetsUrl;
    }

    public void load() {
        active = this;
    }

    private static WebViewListener host() {
        return active == null ? null : (WebViewListener) active.activity;
    }

    public static boolean matchesAction(String url, String action) {
        Uri uri = Uri.parse(url);
        return uri.isHierarchical() && uri.getQueryParameterNames().contains(action);
    }

    /**
     * A launch opens the linked page in the overlay, with the given headers; a relative link is
     * taken from the games' assets.
     */
    public static void handleNavigation(String previousUrl, String url, String action, Map<String, String> headers) {
        WebViewListener host = host();
        if (host != null && "launch".equals(action)) {
            String target = Uri.parse(url).isRelative() ? active.assetsUrl + url : url;
            host.openOverlay(action, target, headers);
        }
    }

    public static void handleAction(String url, String action) {
        WebViewListener host = host();
        if (host != null && "home".equals(action)) {
            host.navigateHome();
        }
    }
}
