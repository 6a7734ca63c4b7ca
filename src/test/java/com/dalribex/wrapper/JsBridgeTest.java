/*
 * Robolectric tests of the page-to-app bridge. The first test calls the `NativeApi` methods
 * through `AppDriver.page()` as page script would, then checks the started intents, the fragment
 * manager and the shadow WebView's loads, history and pause state. The second calls the activity's
 * `onJsCallback` and reads `AppDriver.lastMessage()`, the latest message sent to the page.
 * `AppDriver.idle()` runs posted main-thread work before each check.
 */
package com.dalribex.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalribex.login.PinLoginDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;

/** The JavaScript bridge: the page's calls reach the activity, and the app's replies the page. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    @Test
    public void thePagesCallsReachTheActivity() throws Exception {
        AppDriver app = AppDriver.startOnSite().ready();
        ShadowWebView webView = app.webView();

        // Sharing starts a chooser, and the shared text is inside the chooser's `EXTRA_INTENT`.
        app.page().share("Join me");
        AppDriver.idle();
        Intent chooser = shadowOf(app.activity()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join me", share.getStringExtra(Intent.EXTRA_TEXT));

        app.visit("https://www.uk.example/tennis");
        // From a page below the site root, going home loads the root.
        app.page().navigateHome();
        AppDriver.idle();
        assertEquals("https://www.uk.example/", webView.getLastLoadedUrl());
        // The root is pushed into history so that `goBack` further down has an entry to return to.
        webView.pushEntryToHistory("https://www.uk.example/");

        app.page().setNavigatorEnabled(false);
        app.visit("https://www.uk.example/golf");
        app.page().navigateHome();
        AppDriver.idle();
        // While the navigator is disabled, going home loads nothing, so the last load is still the
        // golf page.
        assertEquals("https://www.uk.example/golf", webView.getLastLoadedUrl());
        app.page().setNavigatorEnabled(true);

        // Back to the home page, which a reload loads again.
        app.page().goBack();
        app.page().reload();
        AppDriver.idle();
        // Exactly one back step reached the WebView.
        assertEquals(1, webView.getGoBackInvocations());
        assertEquals("https://www.uk.example/", webView.getLastLoadedUrl());

        app.page().setWebViewActive(false);
        // The pause and dimming happen after a delay, so the main looper's clock is moved 300 ms
        // on before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(webView.wasOnPauseCalled());
        // The inactive WebView is dimmed to about 0.2 alpha, within the 0.01 tolerance.
        assertEquals(0.2f, app.wrapper().getWebView().getAlpha(), 0.01f);

        // With arguments 1 and 0 and the site URL, the login dialog appears under the tag
        // `TAG_LOGIN_DIALOG_FRAGMENT`.
        app.page().showLoginDialog(1, 0, AppDriver.SITE);
        AppDriver.idle();
        assertTrue(app.activity().getSupportFragmentManager().findFragmentByTag("TAG_LOGIN_DIALOG_FRAGMENT")
                instanceof PinLoginDialogFragment);

        // An empty session token is answered with a status message of `SDK_ERROR` instead of
        // starting a connection.
        app.page().onSessionToken("");
        assertTrue(app.lastMessage().contains("{\"type\":\"status\",\"status\":\"SDK_ERROR\"}"));
    }

    @Test
    public void theAppsRepliesReachThePage() throws Exception {
        // `commit` writes the setting synchronously before the app starts, so startup finds push
        // enabled and tells the page to register a channel.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putBoolean("push_enabled", true).commit();
        AppDriver app = AppDriver.startOnSite().ready();
        ShadowWebView webView = app.webView();
        assertTrue(app.lastMessage().contains("\"type\":\"registerChannel\""));

        // The first argument chooses the reply: 1 sends `loginResult` with the data, 2 sends
        // `loginState`, and 3 sends the `isNativeLoginActive` flag.
        app.activity().onJsCallback(1, 1, List.of("pin-ok"));
        assertTrue(app.lastMessage().contains("{\"type\":\"loginResult\",\"data\":[\"pin-ok\"]}"));
        app.activity().onJsCallback(2, 1, List.of(true));
        assertTrue(app.lastMessage().contains("{\"type\":\"loginState\",\"loggedIn\":true}"));
        app.activity().onJsCallback(3, 1, List.of(false));
        assertTrue(app.lastMessage().contains("{\"type\":\"flag\",\"name\":\"isNativeLoginActive\",\"value\":false}"));

        // Cancelled: nothing reaches the page; 3 loads the given page; 2 reloads after the answer.
        String before = app.lastMessage();
        app.activity().onJsCallback(1, 0, List.of());
        assertEquals(before, app.lastMessage());
        app.activity().onJsCallback(1, 3, List.of("https://www.uk.example/account"));
        assertEquals("https://www.uk.example/account", webView.getLastLoadedUrl());
        app.activity().onJsCallback(2, 2, List.of(false));
        assertTrue(app.lastMessage().contains("\"loggedIn\":false"));
        // The reload after the answer happened exactly once across all the callbacks above.
        assertEquals(1, webView.getReloadInvocations());
    }
}
