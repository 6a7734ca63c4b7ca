package handlers;

import android.webkit.WebResourceRequest;

import webview.UrlHandler;

/**
 * Looks at the main-frame requests of the wrapper's page: a game launch link that reaches the
 * page without passing through the web client goes to the game launcher.
 */
public final class Interceptor {
    public interface Listener {
        void launchGame(String url);
    }

    public void intercept(Listener listener, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (UrlHandler.matchesAction(url, "launch")) {
            listener.launchGame(url);
        }
    }
}
