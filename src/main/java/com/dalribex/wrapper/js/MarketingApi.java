package com.dalribex.wrapper.js;

import android.webkit.JavascriptInterface;

import com.dalribex.wrapper.WebViewFragment;

import application.App;

/**
 * The page's "BFMarketing" object: the page's analytics events go to the app's tracker.
 */
public final class MarketingApi {
    private final WebViewFragment fragment;

    public MarketingApi(WebViewFragment fragment) {
        this.fragment = fragment;
    }

    @JavascriptInterface
    public void trackEvent(String action, String label, String cd3) {
        App app = (App) fragment.requireContext().getApplicationContext();
        app.getComponent().getAnalyticsTracker().trackEvent(action, label, cd3);
    }
}
