/*
 * Checks the wrapper's web view as the page drives it. The ready signal shows the hidden wrapper,
 * and shouldOverrideUrlLoading routes each kind of link: no handling app, a new window, a game, a
 * plain page. Chrome-client callbacks for alerts, confirms, permissions and the file chooser
 * answer the page through their result objects. One-element arrays capture callback results inside
 * lambdas. openWindow and installBrowser set up the platform state that the window and custom tab
 * checks need.
 */
package com.dalribex.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.R;

/** The wrapper's page: its loading, the web and chrome clients, and the ready signal. */
@RunWith(RobolectricTestRunner.class)
public class PageLoadingTest {
    @Test
    public void thePagesReadySignalShowsTheWrapper() throws Exception {
        // Before the page's ready signal the wrapper fragment is hidden.
        AppDriver app = AppDriver.startOnSite();
        assertTrue(app.wrapper().isHidden());

        app.ready();

        assertFalse(app.wrapper().isHidden());
        assertTrue(app.wrapper().getWebView().isShown());
    }

    @Test
    public void theClientsSendLinksWhereTheyBelong() throws Exception {
        AppDriver app = AppDriver.startOnSite().ready();
        WebView webView = app.wrapper().getWebView();
        Activity activity = app.activity();

        // A BankID link without the BankID app: the user is told.
        assertTrue(app.webView().getWebViewClient().shouldOverrideUrlLoading(webView, "bankid:///?autostarttoken=1"));
        // Idling lets the snackbar appear, and its text must be the app-not-found details string.
        AppDriver.idle();
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.bankid_app_not_found_details), snackbar.getText().toString());

        // A page opened in a new window goes to the browser's custom tab.
        installBrowser();
        // installBrowser has registered a browser activity and a custom tab service under
        // com.browser. The link from the new window is expected to start an intent aimed at that
        // package with a session extra.
        WebView window = openWindow(app);
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://news.example/story"));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://news.example/story"), tab.getData());
        assertEquals("com.browser", tab.getPackage());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        // A game link opens the overlay.
        assertTrue(app.webView().getWebViewClient().shouldOverrideUrlLoading(webView, "https://games.uk.example/slot?launch=1"));
        // Idling commits the overlay fragment so it can be looked up by its log tag.
        AppDriver.idle();
        GameWrapperFragment game = (GameWrapperFragment) app.activity().getSupportFragmentManager()
                .findFragmentByTag(GameWrapperFragment.WrapperCompanion.getLogTag());
        assertEquals("https://games.uk.example/slot?launch=1", shadowOf(game.getWebView()).getLastLoadedUrl());

        // A plain link stays in the page.
        assertFalse(app.webView().getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.uk.example/football"));
    }

    @Test
    public void alertAndConfirmAnswerThePage() throws Exception {
        AppDriver app = AppDriver.startOnSite().ready();
        WebView webView = app.wrapper().getWebView();
        WebChromeClient chrome = app.webView().getWebChromeClient();

        // A one-element array lets the listener lambda record the result, because lambdas can only
        // capture effectively final locals.
        boolean[] confirmed = new boolean[1];
        // The alert shows the message argument as its content, and the positive button confirms
        // the JsResult.
        chrome.onJsAlert(webView, AppDriver.SITE, "Bet placed", new JsResult(result -> confirmed[0] = result.getResult()));
        MaterialDialog alert = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bet placed", alert.getContentView().getText().toString());
        alert.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(confirmed[0]);

        // This listener does nothing; the shadow records instead whether the result was cancelled.
        JsResult cashOut = new JsResult(result -> { });
        chrome.onJsConfirm(webView, AppDriver.SITE, "Cash out?", cashOut);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button on a confirm cancels the result, which the page sees as a refusal.
        assertTrue(shadowOf(cashOut).wasCancelled());
    }

    @Test
    public void cameraAndFileChooserAskFirst() throws Exception {
        AppDriver app = AppDriver.startOnSite().ready();
        WebView webView = app.wrapper().getWebView();
        WebChromeClient chrome = app.webView().getWebChromeClient();

        // The page asks for the camera and the microphone: only the camera is granted.
        String[][] granted = new String[1][];
        // grant stores the resources it is given, so granted[0] staying null means nothing has
        // been granted yet.
        PermissionRequest video = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(AppDriver.SITE); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources; }
            @Override public void deny() { }
        };
        chrome.onPermissionRequest(video);
        AppDriver.idle();
        // The request first starts Dexter's activity to ask for the runtime permission, and
        // nothing is granted while the user has not answered.
        Intent ask = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        assertNull(granted[0]);
        // The user allows the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Running Dexter's activity with the intent it was started with lets it read the camera
        // permission granted above. The answer comes back asynchronously, hence the wait.
        Robolectric.buildActivity(DexterActivity.class, ask).setup();
        AppDriver.waitFor(() -> granted[0] != null);
        // Only the video resource is passed to grant, since the camera was allowed but the
        // microphone was not.
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted[0]);

        Uri[][] chosen = new Uri[1][];
        chrome.onShowFileChooser(webView, uris -> chosen[0] = uris, null);
        Intent picker = shadowOf(app.activity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // Feeding RESULT_OK with a single data URI back to the activity must reach the callback as
        // a one-element array.
        shadowOf(app.activity()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/photo/1")));
        assertArrayEquals(new Uri[] {Uri.parse("content://media/photo/1")}, chosen[0]);
    }

    /**
     * Mimics the platform's window creation: a WebViewTransport goes in a main-looper message to
     * onCreateWindow with isDialog false and isUserGesture true. The helper returns the web view
     * that the chrome client placed in the transport.
     */
    private static WebView openWindow(AppDriver app) {
        WebView webView = app.wrapper().getWebView();
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        app.webView().getWebChromeClient().onCreateWindow(webView, false, true, message);
        return transport.getWebView();
    }

    /**
     * Registers the package com.browser both as a handler of VIEW intents for an http URL and as a
     * custom tabs service, so a custom tab intent can target it.
     */
    private static void installBrowser() {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.browser";
        viewer.activityInfo.name = "com.browser.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), viewer);
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = "com.browser";
        tabs.serviceInfo.name = "com.browser.Tabs";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService").setPackage("com.browser"), tabs);
    }
}
