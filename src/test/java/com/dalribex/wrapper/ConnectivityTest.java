/*
 * Robolectric tests that drive the app through AppDriver and check two banners: the no-connection
 * bar and the rate card. The first test flips the shadowed connectivity manager between connected
 * and disconnected with setConnected, then checks the bar's visibility, that the first page load
 * waits for the connection, and that the bar's retry reloads the current history entry. The second
 * test writes the rate-card keys into the "session" preferences before each call to showRateMyApp,
 * so the card's visibility reflects those values.
 */
package com.dalribex.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.R;
import browser.Clock;

/** The no-connection bar and the rate-my-app card. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    @Test
    public void theBarShowsWhileOfflineAndTheStartWaitsForTheConnection() throws Exception {
        // Set before the app starts, so the app's first look at the network already sees it
        // offline.
        setConnected(false);
        AppDriver app = AppDriver.start();
        View bar = app.activity().findViewById(R.id.custom_snackbar_internet_connection);
        AppDriver.idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Nothing has been loaded while offline: the start is held back until a connection
        // arrives.
        assertNull(app.webView().getLastLoadedUrl());

        setConnected(true);
        // Polls until the site has loaded, which should only happen after the reconnect broadcast
        // sent by setConnected.
        AppDriver.waitFor(() -> AppDriver.SITE.equals(app.webView().getLastLoadedUrl()));
        assertEquals(View.GONE, bar.getVisibility());

        // Lost again on the page: the bar's retry loads the current page again.
        app.ready().visit("https://www.uk.example/tennis");
        // Visiting tennis first gives the page a current URL before the connection drops again.
        setConnected(false);
        AppDriver.idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The golf entry is pushed after the loss, so golf is now the current page; the retry must
        // reload golf, not tennis.
        app.webView().pushEntryToHistory("https://www.uk.example/golf");
        ((ViewGroup) bar).getChildAt(1).performClick();
        assertEquals("https://www.uk.example/golf", app.webView().getLastLoadedUrl());
    }

    @Test
    public void theRateCardFollowsMainActivitysRule() throws Exception {
        AppDriver app = AppDriver.startOnSite().ready();
        View card = app.activity().findViewById(R.id.rma_container);

        RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putBoolean("rate_app_enabled", true).putLong("last_rate_prompt_time", Clock.now()).commit();
        app.page().showRateMyApp();
        AppDriver.idle();
        assertEquals(View.GONE, card.getVisibility());

        RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putLong("last_rate_prompt_time", Clock.now() - 121L * 24 * 60 * 60 * 1000).commit();
        app.page().showRateMyApp();
        AppDriver.idle();
        assertEquals(View.VISIBLE, card.getVisibility());
    }

    /**
     * Replaces the shadow's active network with a Wi-Fi network in the requested state. It then
     * sends CONNECTIVITY_ACTION so that receivers registered for that action re-read the
     * connection.
     */
    private static void setConnected(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
