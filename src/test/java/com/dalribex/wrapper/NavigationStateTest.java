/*
 * Drives MainActivity through AppDriver to check four things: back handling, survival across
 * rotation and recreation, the secure window flag on sign-in pages, and links delivered by new
 * intents. Each test starts its own app with startOnSite().ready(), so a page is already shown.
 * Assertions read state through the driver's activity, wrapper fragment and shadowed web view, so
 * they reflect the calls made on the controller in order.
 */
package com.dalribex.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.dalribex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Back, history, recreation, secure auth pages and the links the app is opened with. */
@RunWith(RobolectricTestRunner.class)
public class NavigationStateTest {
    @Test
    public void backGoesBackInThePageAndALongPressClearsItsHistory() throws Exception {
        AppDriver app = AppDriver.startOnSite().ready();
        app.visit("https://www.uk.example/tennis");

        app.activity().onBackPressed();
        // One back press goes back inside the web view instead of finishing the activity: the
        // shadow counts a single goBack, and the wrapper's URL returns to SITE.
        assertEquals(1, app.webView().getGoBackInvocations());
        assertEquals(AppDriver.SITE, app.wrapper().getCurrentUrl());

        // A long press on the back key is expected to clear the web view's history, which leaves
        // the next back press with no page to return to.
        app.activity().onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(app.webView().wasClearHistoryCalled());

        // Nothing to go back to: back leaves the app.
        app.activity().onBackPressed();
        assertTrue(app.activity().isFinishing());
    }

    @Test
    public void theCurrentPageSurvivesRecreation() throws Exception {
        AppDriver app = AppDriver.startOnSite().ready();
        app.visit("https://www.uk.example/event?id=42");
        MainActivity before = app.activity();

        // A rotation keeps the activity with its one wrapper.
        Configuration landscape = new Configuration(before.getResources().getConfiguration());
        // Only the orientation differs from the current configuration, so configurationChange must
        // keep the same activity; the count checks that no second WebViewFragment was added.
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.controller.configurationChange(landscape);
        assertSame(before, app.activity());
        assertEquals(1, before.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof WebViewFragment).count());

        // The app's own recreation (a login dialog cancelled with request code 20).
        before.recreate();
        // Idling lets the recreated activity finish creating before app.activity() is read again.
        AppDriver.idle();

        assertNotSame(before, app.activity());
        // The reloaded URL is the last visited one with locale=en appended after id=42, so the
        // page is restored from history and not from SITE.
        AppDriver.waitFor(() -> "https://www.uk.example/event?id=42&locale=en".equals(app.webView().getLastLoadedUrl()));
    }

    @Test
    public void authPagesAreSecuredWhileTheAppIsInTheBackground() throws Exception {
        AppDriver app = AppDriver.startOnSite().ready();

        // A pause on this sign-in URL is expected to set FLAG_SECURE on the window, and the
        // following resume to clear it.
        app.visit("https://identitysso.beta.example/login");
        app.controller.pause();
        assertTrue(secured(app));
        app.controller.resume();
        assertFalse(secured(app));

        // An ordinary site page keeps the flag off even while the activity is paused.
        app.visit("https://www.uk.example/tennis");
        app.controller.pause();
        assertFalse(secured(app));
    }

    @Test
    public void aWebLinkLoadsAndADeepLinkGoesToThePage() throws Exception {
        AppDriver app = AppDriver.startOnSite().ready();

        // A web link with no locale gets locale=en added; one that already carries locale=sv loads
        // unchanged, so an existing locale is never replaced.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.uk.example/promo")));
        assertEquals("https://www.uk.example/promo?locale=en", app.webView().getLastLoadedUrl());
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.uk.example/promo?locale=sv")));
        assertEquals("https://www.uk.example/promo?locale=sv", app.webView().getLastLoadedUrl());

        // A non-web scheme is not loaded but handed to the page as a JSON deepLink message; the
        // expected text has each slash escaped as \/, the way org.json writes them.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sportsbook://bet/42")));
        assertTrue(app.lastMessage().contains("{\"type\":\"deepLink\",\"url\":\"sportsbook:\\/\\/bet\\/42\"}"));
    }

    private static boolean secured(AppDriver app) {
        // Tests only the FLAG_SECURE bit of the window's layout flags, so other flags on the
        // window do not change the result.
        return (app.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }
}
