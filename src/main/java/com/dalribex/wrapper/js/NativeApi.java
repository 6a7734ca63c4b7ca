/*
 * Receives calls from page script, which arrive on a WebView background thread rather than the
 * main thread, and forwards each one to the fragment's activity through runOnUiThread. Arguments
 * are captured by the posted lambdas; openOverlay alone checks its input first and reports bad
 * headers back to the page through the JsBridge.
 */
package com.dalribex.wrapper.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.dalribex.wrapper.WebViewFragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import webview.WebViewListener;

/**
 * The page's "BFWrapper" object: each call is handed to the hosting activity on the main thread.
 */
public final class NativeApi {
    /**
     * One deferred step against the host, so that every bridge method can share post.
     */
    private interface Call {
        void run(WebViewListener host);
    }

    private final WebViewFragment fragment;
    private final JsBridge jsBridge;

    public NativeApi(WebViewFragment fragment, JsBridge jsBridge) {
        this.fragment = fragment;
        this.jsBridge = jsBridge;
    }

    private void post(Call call) {
        Activity activity = fragment.getActivity();
        // When the fragment is detached there is no activity, and the call is dropped.
        if (activity != null) {
            // The activity must implement WebViewListener, or the cast throws ClassCastException
            // on the main thread.
            activity.runOnUiThread(() -> call.run((WebViewListener) activity));
        }
    }

    @JavascriptInterface
    public void share(String content) {
        post(host -> host.share(content));
    }

    @JavascriptInterface
    public void navigateHome() {
        post(WebViewListener::navigateHome);
    }

    @JavascriptInterface
    public void goBack() {
        post(WebViewListener::goBack);
    }

    @JavascriptInterface
    public void reload() {
        post(WebViewListener::onReloadUrl);
    }

    @JavascriptInterface
    public void launchGame(String url) {
        post(host -> host.launchGame(url));
    }

    @JavascriptInterface
    public void showLoginDialog(int requestCode, int initialLayoutState, String webViewUrl) {
        post(host -> host.showLoginDialog(requestCode, initialLayoutState, webViewUrl));
    }

    @JavascriptInterface
    public void showRequestDialog(int requestCode, int initialLayoutState, String webViewUrl) {
        post(host -> host.showRequestDialog(requestCode, initialLayoutState, webViewUrl));
    }

    @JavascriptInterface
    public void refreshConfiguration() {
        post(WebViewListener::refreshConfiguration);
    }

    @JavascriptInterface
    public void setWebViewActive(boolean active) {
        post(host -> host.setWebViewActive(active));
    }

    @JavascriptInterface
    public void updateAnalyticsConsent() {
        post(WebViewListener::updateAnalyticsConsent);
    }

    @JavascriptInterface
    public void setNavigatorEnabled(boolean enabled) {
        post(host -> host.setNavigatorEnabled(enabled));
    }

    @JavascriptInterface
    public void onWebReady() {
        post(WebViewListener::onWebReady);
    }

    @JavascriptInterface
    public void onSessionToken(String token) {
        post(host -> host.onSessionToken(token));
    }

    @JavascriptInterface
    public void showRateMyApp() {
        // Eligibility is decided by the host; the page only asks.
        post(WebViewListener::showRateMyAppIfEligible);
    }

    /**
     * headersJson is a JSON object of header names and values.
     */
    @JavascriptInterface
    public void openOverlay(String title, String url, String headersJson) {
        Map<String, String> headers = new HashMap<>();
        try {
            // Example: {"X-A":"1"} gives a map from X-A to 1; getString turns non-string values
            // such as 5 into "5".
            JSONObject json = new JSONObject(headersJson);
            for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                String name = names.next();
                headers.put(name, json.getString(name));
            }
        } catch (JSONException e) {
            // Malformed JSON reports INVALID_HEADERS to the page and opens nothing, so an overlay
            // never gets partial headers.
            jsBridge.postStatus("INVALID_HEADERS");
            return;
        }
        // Reached only once every header has parsed.
        post(host -> host.openOverlay(title, url, headers));
    }
}
