/*
 * Hosts the app's web content in a fragment. Once the activity exists, it configures the web
 * view's settings, registers two JavaScript interfaces and installs the chrome and web clients;
 * callers then drive navigation through loadInitialUrl, loadUrl and reload. The host is captured
 * in onAttach, which runs before onActivityCreated hands it to the chrome client, so that
 * lifecycle order matters. A pending URL and a navigation-blocked flag are shared with other code
 * through setters and getters, and loadInitialUrl clears the pending URL after it starts a load.
 * File requests from the page go through an image picker, and onActivityResult passes the result
 * back.
 */
package com.dalribex.wrapper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import base.BaseWebViewFragment;

import browser.ConnectionHelper;
import browser.NetworkUtils;
import browser.RequestParams;

import com.dalribex.wrapper.js.JsBridge;
import com.dalribex.wrapper.js.MarketingApi;
import com.dalribex.wrapper.js.NativeApi;

import java.util.Objects;

import timber.log.Timber;
import webview.WrapperCallback;
import app.webview.WrapperWebClient;

public final class WebViewFragment extends BaseWebViewFragment
{
    // Touches are consumed (turned into a click) while the web view is not fully opaque.
    private static boolean handleWebViewTouch(View view, MotionEvent event) {
        // Example: at alpha 0.5 during a fade the touch becomes a click and true is returned, so
        // the page never sees it; at alpha 1.0 the touch passes through to the web view.
        boolean consume = view.getAlpha() != 1.0f;
        if (consume) {
            view.performClick();
        }
        return consume;
    }

    /**
     * Saved when the view is destroyed, so getCurrentUrl can still answer once getWebView()
     * returns null.
     */
    private String lastUrl;
    private JsBridge jsBridge;
    /**
     * File-chooser callback still awaiting a result; at most one is held, and it is cleared once
     * answered.
     */
    private ValueCallback<Uri[]> fileCallback;
    private WrapperCallback host;
    /**
     * Null until set; loadInitialUrl sets it to an empty string after starting a load.
     */
    private String pendingUrl;
    /**
     * When true, loadInitialUrl returns without loading anything.
     */
    private boolean navigationBlocked;

    public static WebViewFragment newInstance() {
        return new WebViewFragment();
    }

    public WebViewFragment() {
        this.lastUrl = null;
        this.pendingUrl = null;
        this.navigationBlocked = false;
    }

    public void setPendingUrl(final String pendingUrl) {
        this.pendingUrl = pendingUrl;
    }

    public void setNavigationBlocked(final boolean navigationBlocked) {
        this.navigationBlocked = navigationBlocked;
    }

    @SuppressLint({ "AddJavascriptInterface", "SetJavaScriptEnabled", "ClickableViewAccessibility" })
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.getWebView().setHorizontalScrollBarEnabled(false);
        this.getWebView().setVerticalScrollBarEnabled(false);
        this.getWebView().setOnTouchListener((v, event) -> handleWebViewTouch(v, event));
        // Created before NativeApi, which receives it, and exposed to other code through
        // getJsBridge.
        this.jsBridge = new JsBridge(this);
        this.getWebView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.getWebView().addJavascriptInterface(new MarketingApi(this), "BFMarketing");
        this.getWebView().addJavascriptInterface(new NativeApi(this, this.jsBridge), "BFWrapper");
        final WebSettings settings = this.getWebView().getSettings();
        // Appends a marker to the platform's default user agent rather than replacing it, so both
        // parts are sent.
        settings.setUserAgentString(settings.getUserAgentString() + "; PPWrapper (SMS; Android; API/1)");
        Timber.i("WebView: User-Agent: %s.", settings.getUserAgentString());
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this.getWebView(), true);
        // host was set in onAttach; if the context did not implement WrapperCallback, null is
        // passed here.
        this.getWebView().setWebChromeClient(new WrapperChromeClient(this.getActivity(), this.host) {
            @Override
            public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
                // An earlier chooser that never got a result is answered with null first, so that
                // request is not left pending when it is replaced.
                if (WebViewFragment.this.fileCallback != null) {
                    WebViewFragment.this.fileCallback.onReceiveValue(null);
                }
                WebViewFragment.this.fileCallback = filePathCallback;
                final Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                getContentIntent.setType("image/*");
                // 30 is the request code of the image picker
                WebViewFragment.this.startActivityForResult(getContentIntent, 30);
                // Returning true tells the WebView the chooser is handled here and its callback
                // will be invoked later.
                return true;
            }
        });
        this.getWebView().setWebViewClient(new WrapperWebClient(this));
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored; the result code is not checked, so only a null intent
        // (as on a cancelled pick) reports null to the page.
        if (requestCode == 30 && this.fileCallback != null) {
            Uri[] results = null;
            if (data != null) {
                results = new Uri[] { Uri.parse(data.getDataString()) };
            }
            this.fileCallback.onReceiveValue(results);
            // Cleared so the next chooser does not find a stale callback.
            this.fileCallback = null;
        }
    }
    
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // If the cast fails, the error is logged and host stays null; that null then reaches
            // the chrome client and getWebViewHost.
            this.host = (WrapperCallback) context;
        }
        catch (ClassCastException castEx) {
            Timber.e(castEx);
        }
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        view.requestFocus(View.FOCUS_DOWN);
        return view;
    }
    
    @Override
    public void onDestroyView() {
        // Read before super tears the view down, since getCurrentUrl falls back to this value when
        // getWebView() returns null.
        this.lastUrl = this.getWebView().getUrl();
        super.onDestroyView();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    public String getCurrentUrl() {
        final WebView webView = this.getWebView();
        if (webView == null) {
            return this.lastUrl;
        }
        return webView.getUrl();
    }

    public String getPendingUrl() {
        return this.pendingUrl;
    }

    public JsBridge getJsBridge() {
        return this.jsBridge;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean getNavigationBlocked() {
        return this.navigationBlocked;
    }

    public WrapperCallback getWebViewHost() {
        return this.host;
    }

    public void loadUrl(final String url) {
        Timber.i("WebView: Loading new URL: %s", new Object[] { url });
        this.getWebView().loadUrl(url);
    }
    
    public void loadInitialUrl(final String startUrl) {
        // Returns early without touching pendingUrl when the fragment is not added or navigation
        // is blocked.
        if (!this.isFragmentAdded() || this.navigationBlocked) {
            return;
        }
        // Unreachable start URL: logs, shows the offline message only if the activity window has
        // focus, and loads nothing.
        if (!NetworkUtils.isAddressReachable(startUrl)) {
            Timber.e("WebView: Failed to load URL: %s", new Object[] { startUrl });
            if (this.requireActivity().hasWindowFocus()) {
                ConnectionHelper.showOfflineMessage(this.requireActivity());
            }
            return;
        }
        final Context context = this.requireContext();
        Objects.requireNonNull(context);
        final Uri start = Uri.parse(startUrl);
        final String query = RequestParams.queryString(context);
        // A URL that already has a locale parameter is loaded unchanged; otherwise the
        // RequestParams query is appended. The first character of that query is replaced by & when
        // the URL already has a query. Example: with a query of ?a=1, a path /p becomes /p?a=1 and
        // /p?b=2 becomes /p?b=2&a=1.
        final String startUrlWithParams = start.getQueryParameter("locale") != null ? startUrl
                : startUrl.concat(start.getQuery() == null ? query : "&" + query.substring(1));
        Timber.i("WebView: Loading initial URL: %s", new Object[] { startUrlWithParams });
        // RequestParams headers go with this initial load only; loadUrl sends none.
        this.getWebView().loadUrl(startUrlWithParams, RequestParams.headers(context));
        // Marks the pending URL as consumed.
        this.setPendingUrl("");
    }

    public void reload() {
        final WebView webView = this.getWebView();
        // Does nothing once the view is gone.
        if (webView == null) {
            return;
        }
        webView.reload();
    }
}
