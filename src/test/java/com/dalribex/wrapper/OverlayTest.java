/*
 * Opens the game overlay through the page's bridge calls openOverlay and launchGame, then checks
 * the GameWrapperFragment they add: its URL and headers, where its close button sits, how its
 * links are routed, and the two ways it closes. The helpers find the fragment by its log tag and
 * the close button by scanning the web view's parent and then the web view. They also build a
 * main-frame request to feed the overlay's web view client.
 */
package com.dalribex.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The overlay (game) fragment that the page opens over the wrapper. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /**
     * The dismissButtonPosition=bottomLeft parameter is what the close button's margins are
     * checked against below.
     */
    private static final String GAME = "https://games.uk.example/slot?dismissButtonPosition=bottomLeft";

    @Test
    public void theOverlayLoadsItsPageWithItsCloseButtonAndBackClosesIt() throws Exception {
        AppDriver app = AppDriver.startOnSite().ready();

        // The third argument is a JSON object of headers, which the test expects to be sent as
        // additional HTTP headers with the overlay's load.
        app.page().openOverlay("Slot", GAME, "{\"X-Game-Token\":\"t1\"}");
        // Idling commits the fragment transaction so that findFragmentByTag can see the overlay.
        AppDriver.idle();
        GameWrapperFragment overlay = overlay(app);
        assertEquals(GAME, shadowOf(overlay.getWebView()).getLastLoadedUrl());
        assertEquals(Map.of("X-Game-Token", "t1"), shadowOf(overlay.getWebView()).getLastAdditionalHttpHeaders());

        ImageButton close = closeButton(overlay);
        assertEquals(View.VISIBLE, close.getVisibility());
        ViewGroup frame = (ViewGroup) close.getParent();
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
        // For bottomLeft the button sits its left margin in from the frame's left edge and its
        // bottom margin up from the frame's bottom edge; a positive margin rules out a button left
        // at zero offset.
        assertTrue(margins.leftMargin > 0);
        assertEquals(margins.leftMargin, close.getLeft());
        assertEquals(frame.getHeight() - margins.bottomMargin, close.getBottom());

        // The overlay's links stay in it; its "home" link also takes the page home.
        app.visit("https://www.uk.example/tennis");
        WebView game = overlay.getWebView();
        // Returning true means the overlay's client loaded the link in the overlay itself; home=1
        // also sends the wrapper page to the site root, replacing the tennis page visited just
        // before.
        assertTrue(shadowOf(game).getWebViewClient().shouldOverrideUrlLoading(game, request("https://games.uk.example/lobby?home=1")));
        assertEquals("https://games.uk.example/lobby?home=1", shadowOf(game).getLastLoadedUrl());
        assertEquals("https://www.uk.example/", app.webView().getLastLoadedUrl());

        // Back closes the overlay before any navigation in the wrapper, and the wrapper is shown
        // again.
        app.activity().onBackPressed();
        AppDriver.idle();
        assertNull(overlay(app));
        assertFalse(app.wrapper().isHidden());

        // launchGame opens the overlay with a URL and no headers, and its close button removes it
        // just as back did.
        app.page().launchGame("https://games.uk.example/roulette?launch=true");
        AppDriver.idle();
        closeButton(overlay(app)).performClick();
        AppDriver.idle();
        assertNull(overlay(app));
    }

    /**
     * A main-frame GET with a user gesture, so the client handles it as a tapped link.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Returns null once the overlay fragment has been removed, which the test asserts after each
     * way of closing.
     */
    private static GameWrapperFragment overlay(AppDriver app) {
        return (GameWrapperFragment) app.activity().getSupportFragmentManager()
                .findFragmentByTag(GameWrapperFragment.WrapperCompanion.getLogTag());
    }

    /**
     * Scans the web view's parent first, then the web view's own children, and returns the first
     * ImageButton found; fails the test if neither holds one.
     */
    private static ImageButton closeButton(GameWrapperFragment overlay) {
        ViewGroup root = (ViewGroup) overlay.getWebView().getParent();
        for (ViewGroup group : new ViewGroup[] {root, overlay.getWebView()}) {
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof ImageButton) {
                    return (ImageButton) group.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no close button");
    }
}
