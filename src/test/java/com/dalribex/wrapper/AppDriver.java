package com.dalribex.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.dalribex.ui.MainActivity;
import com.dalribex.wrapper.js.NativeApi;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

import modules.ServerUrls;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.StandInServer;

/**
 * Starts the stand-in server and the app as README's start does, and drives the app as the page
 * (the "BFWrapper" object) and the user would.
 */
public final class AppDriver {
    static final String SITE = "https://www.uk.example/?locale=en";

    public final ActivityController<MainActivity> controller;

    private AppDriver(ActivityController<MainActivity> controller) {
        this.controller = controller;
    }

    static String server() throws Exception {
        String url = StandInServer.start().url();
        System.setProperty(ServerUrls.SETTING, url);
        return url;
    }

    /** Starts MainActivity and waits until the jurisdiction's site is loaded into its WebView. */
    public static AppDriver startOnSite() throws Exception {
        return startOnSite(null);
    }

    /** The same, MainActivity started with the given intent (null: the launcher's). */
    public static AppDriver startOnSite(Intent intent) throws Exception {
        AppDriver app = start(intent);
        waitFor(() -> SITE.equals(app.webView().getLastLoadedUrl()));
        app.webView().pushEntryToHistory(SITE);
        return app;
    }

    static AppDriver start() throws Exception {
        return start(null);
    }

    static AppDriver start(Intent intent) throws Exception {
        server();
        return new AppDriver(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /** Publishes an update config on the stand-in, as its operator would. */
    static void publishConfig(String json) throws Exception {
        Request request = new Request.Builder().url(server() + "/api/config")
                .put(RequestBody.create(json, MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new AssertionError("config not published: " + response.code());
            }
        }
    }

    public MainActivity activity() {
        return controller.get();
    }

    WebViewFragment wrapper() {
        return (WebViewFragment) activity().getSupportFragmentManager().findFragmentByTag("TAG_WRAPPER_FRAGMENT");
    }

    ShadowWebView webView() {
        WebView view = wrapper().getWebView();
        return view == null ? null : shadowOf(view);
    }

    NativeApi page() {
        return (NativeApi) webView().getJavascriptInterface("BFWrapper");
    }

    /** The page says it is ready, and the app shows the wrapper. */
    AppDriver ready() {
        page().onWebReady();
        idle();
        return this;
    }

    /** The user follows a link in the page, which the WebView loads and keeps in its history. */
    void visit(String url) {
        wrapper().loadUrl(url);
        webView().pushEntryToHistory(url);
    }

    /** The last message that the app dispatched to the page. */
    String lastMessage() {
        idle();
        return webView().getLastEvaluatedJavascript();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
