package com.dalribex.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalribex.data.service.FirebaseRegistrationIntentService;
import com.dalribex.ui.MainActivity;
import com.dalribex.wrapper.js.NativeApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.auth.EvdeDexController;
import app.common.LocaleHelper;
import app.messaging3.EvdeDexSdk;
import app.ui.ConversationActivity;
import chat.ChatManager;
import core.LivePersonCore;
import executors.AppExecutors;
import standin.MessagingSocket;

/**
 * The hand-over from the wrapper into the messaging SDK, driven as the page drives it: its session
 * token, its messenger link with the ssoid cookie, the login dialog's flags.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingHandOverTest {
    /**
     * The page every test loads in setup. It also keys the ssoid cookie and is expected back as
     * the login link's url parameter.
     */
    private static final String PAGE = "https://www.sportsbook.example/sports";

    private MainActivity activity;
    private WebView webView;

    /** The app has loaded the jurisdiction's site, and the user goes on to its sports page. */
    @Before
    public void openPage() throws Exception {
        // Runs before the activity is built as well as after each test, so static state left by an
        // earlier test class is cleared too.
        resetSdk();
        activity = AppDriver.startOnSite().activity();
        // Socket answers flow without holding; only the token-expiry test turns holding on.
        MessagingSocket.get().holdAnswers(false);
        webView = activity.wrapperFragment.getWebView();
        webView.loadUrl(PAGE);
    }

    /** The SDK's and the controller's static state outlive an activity: each test starts and ends clean. */
    @After
    public void resetSdk() throws Exception {
        LivePersonCore.getInstance().shutDown();
        EvdeDexController.Companion.setSdkInitialized(false);
        EvdeDexController.isAuthenticating = false;
        // Clearing the private singleton makes the next getInstance build a new manager, dropping
        // receivers that this test's activity registered.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

        /**
         * The object the activity registered under the "BFWrapper" name, so calling its methods
         * stands in for the page's own JavaScript calls.
         */
        private NativeApi page() {
        return (NativeApi) shadowOf(webView).getJavascriptInterface("BFWrapper");
    }

    /**
     * Polls at most 400 times with 25 ms sleeps, so roughly 10 seconds before failing; the looper
     * is drained before each check so callbacks posted to the main thread have run.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("Timed out");
    }

    private String lastPageMessage() {
        // Draining first lets status messages posted to the main thread reach the WebView;
        // String.valueOf turns "nothing evaluated yet" into "null", so callers' contains checks
        // never hit a null.
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
    }

    private ActivityController<ConversationActivity> conversationOpened() throws InterruptedException {
        // Taking the started intent consumes it, so later peeks in the same test only see newer
        // starts; the screen is then built from that same intent.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ConversationActivity.class, started).setup();
    }

    /** The one consumer on the stand-in's messaging socket, once it is not the one before. */
    private static String consumerAfter(String before) throws InterruptedException {
        // Waits until exactly one consumer is connected and it differs from the previous one,
        // which is how tests tell that a new sign-in reconnected as a new identity.
        waitUntil(() -> MessagingSocket.get().connectedConsumers().size() == 1
                && !MessagingSocket.get().connectedConsumers().contains(before));
        return MessagingSocket.get().connectedConsumers().iterator().next();
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action));
    }

    @Test
    public void ssoLoginAuthorizesWithThePagesSsoidAndFlagsWithoutOneLoadTheMessenger() throws Exception {
        // A fresh start: no hand-over before the messenger link.
        CookieManager.getInstance().setCookie(PAGE, "ssoid=web-1");
        // Calling the client directly simulates the page navigating to its messenger link; the
        // ssoid cookie set just above is what the session token is expected to come from.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PAGE + "?openMessenger=true");
        conversationOpened();
        assertEquals("web-1", activity.getSession().getSessionToken());

        // With the cookie gone, the next callback finds no ssoid and takes the login-page path
        // instead of opening the conversation.
        CookieManager.getInstance().removeAllCookies(null);
        activity.onJsCallback(1, 1, Arrays.asList(false, true, true));
        waitUntil(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("openMessenger=true"));
        String messenger = shadowOf(webView).getLastLoadedUrl();
        // For example, the server address followed by "/login?locale=" and the locale, with PAGE
        // carried in the url query parameter and the openMessenger marker included.
        assertTrue(messenger, messenger.startsWith(AppDriver.server() + "/login?locale="));
        assertEquals(PAGE, Uri.parse(messenger).getQueryParameter("url"));

        // Unlike the call above, this flag set loads nothing and answers the page with an
        // UNAUTHENTICATED status.
        activity.onJsCallback(1, 1, Arrays.asList(false, false, true));
        assertTrue(lastPageMessage().contains("\"status\":\"UNAUTHENTICATED\""));
    }

    @Test
    public void anUnauthenticatedAnswerWithoutARedirectLoadsTheKeptMessengerAndNoScreenCancelsNothing() throws Exception {
        // The controller is reached through the WrapperActivity provider, so the test uses the
        // same instance the activity uses.
        EvdeDexController controller = ((WrapperActivity) activity).evdeDexControllerProvider.get();
        controller.startSignIn(activity.wrapperFragment, false);
        // The kept URL is static and set after startSignIn, so onUnauthenticated with a null
        // redirect finds it and loads it.
        EvdeDexController.messengerUrl = PAGE + "?openMessenger=true";
        controller.onUnauthenticated(null);
        assertEquals(EvdeDexController.messengerUrl, shadowOf(webView).getLastLoadedUrl());
        // No conversation screen is open; the test passes as long as this call returns without
        // throwing.
        controller.cancelNotification(null);
    }

    @Test
    public void engagementForTheSignedInCustomerStartsTheConversationInItsLanguage() throws Exception {
        // Without an override the locale string comes from the default, which is expected to
        // settle on en-US once the conversation starts.
        LocaleHelper.getInstance().setOverride(null);
        page().onSessionToken("web-2");
        conversationOpened();
        waitUntil(() -> "en-US".equals(LocaleHelper.getInstance().getLocaleString()));
    }

    @Test
    public void routingSectionsWithoutAnEngagementPostSdkEngagement() throws Exception {
        // The token goes straight into the session, so start with routing sections alone decides
        // the outcome: an SDK_ENGAGEMENT status and no screen.
        activity.getSession().setSessionToken("web-3");
        ((WrapperActivity) activity).evdeDexControllerProvider.get().start(activity.wrapperFragment, "{\"sections\":[\"casino\"]}");
        waitUntil(() -> lastPageMessage().contains("\"status\":\"SDK_ENGAGEMENT\""));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void sessionTokenStartsTheSdkWithMonitoringAndPushRegistration() throws Exception {
        page().onSessionToken("web-4");
        conversationOpened();
        assertTrue(LivePersonCore.getInstance().isInitialized());
        assertTrue(AppExecutors.instance.isMonitoringInitialized());
        // The SDK's start queues the push registration service on the application, not on the
        // activity.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FirebaseRegistrationIntentService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void aLibraryCrashShutsTheSdkDownSoTheNextShowConversationFailsWithSdkError() throws Exception {
        page().onSessionToken("web-5");
        ActivityController<ConversationActivity> screen = conversationOpened();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("TAG_CONVERSATION_FRAGMENT").isAdded());

        IllegalStateException crash = new IllegalStateException("socket");
        // The single stack frame points into the messaging library's package; that frame is what
        // identifies the crash as the library's.
        crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.evdedex.messaging.Socket", "read", "Socket.java", 1)});
        // The handler is called directly rather than the exception being thrown, so the test
        // thread survives while the SDK is expected to shut down.
        Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertFalse(LivePersonCore.getInstance().isInitialized());

        CookieManager.getInstance().setCookie(PAGE, "ssoid=web-5");
        // The same messenger link that opened the conversation before now ends in SDK_ERROR with
        // no screen started.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PAGE + "?openMessenger=true");
        waitUntil(() -> lastPageMessage().contains("\"status\":\"SDK_ERROR\""));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void logoutBroadcastHidesTheConversationLogsOutAndCancelsTheNotification() throws Exception {
        ((WrapperActivity) activity).evdeDexControllerProvider.get().start(activity.wrapperFragment, "{\"allowUnAuthenticated\":true}");
        // The allowUnAuthenticated flag opens the conversation without a token, so the first
        // consumer on the socket is a guest.
        ActivityController<ConversationActivity> screen = conversationOpened();
        String guest = consumerAfter("");
        Context app = RuntimeEnvironment.getApplication();
        EvdeDexSdk.handlePushMessage(app, Collections.singletonMap("message", "Hello"), "YOUR_BRAND_ID", true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push for the brand posts one notification, which the connection update below is
        // expected to cancel.
        assertEquals(1, shadowOf(notifications).size());

        // A connected update during this guest session marks the session for logout and clears the
        // notification.
        LivePersonCore.getInstance().getHostCallback().onConnectionUpdated(true);
        waitUntil(() -> activity.getSession().isLogoutRequired());
        assertEquals(0, shadowOf(notifications).size());

        EvdeDexSdk.handlePushMessage(app, Collections.singletonMap("message", "Hello again"), "YOUR_BRAND_ID", true);
        // A second push is posted before the logout broadcast; after it the screen finishes and no
        // notification remains.
        broadcast("ACTION_EVDEDEX_LOGOUT_BROADCAST");
        waitUntil(() -> screen.get().isFinishing());
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(LivePersonCore.getInstance().isInitialized());
        assertFalse(EvdeDexController.Companion.getSdkInitialized());

        // A sign-in after the logout, then another while connected, each connects as its own consumer.
        page().onSessionToken("web-9");
        conversationOpened();
        String customer = consumerAfter(guest);
        // A sign-in while the previous one is still connected must still move the socket to a new
        // consumer.
        page().onSessionToken("web-10");
        conversationOpened();
        consumerAfter(customer);
        tokenExpiresAndTheLoginIsRetried();
        // The expiry retried just above succeeds quietly, so no SDK_ERROR reaches the page.
        assertFalse(lastPageMessage().contains("SDK_ERROR"));
    }

    private void tokenExpiresAndTheLoginIsRetried() throws InterruptedException {
        // Clearing the override and waiting for en-US to come back is how the test sees that the
        // login was retried after the expiry.
        LocaleHelper.getInstance().setOverride(null);
        LivePersonCore.getInstance().getHostCallback().onTokenExpired();
        waitUntil(() -> "en-US".equals(LocaleHelper.getInstance().getLocaleString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tokenExpiryRetriesOnceThenHidesWithSdkErrorAndClosingTheScreenClosesThePage() throws Exception {
        page().onSessionToken("web-6");
        ActivityController<ConversationActivity> screen = conversationOpened();
        // The connection's own first "connected" must not fall between the expiries below.
        waitUntil(() -> ChatManager.getInstance().getController().connectionManager.isConnectionReady("YOUR_BRAND_ID"));
        // Each login connects again; unsynced, so that only the test's "connected" below resets the retry.
        MessagingSocket.get().holdAnswers(true);

        // Expiry one is retried; the connected update resets the count; expiry two is retried
        // again; expiry three, with no connected update between, gives up with SDK_ERROR and
        // finishes the screen.
        tokenExpiresAndTheLoginIsRetried();
        LivePersonCore.getInstance().getHostCallback().onConnectionUpdated(true);
        tokenExpiresAndTheLoginIsRetried();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertFalse(lastPageMessage().contains("SDK_ERROR"));
        assertFalse(screen.get().isFinishing());

        LivePersonCore.getInstance().getHostCallback().onTokenExpired();
        waitUntil(() -> lastPageMessage().contains("\"status\":\"SDK_ERROR\""));
        assertTrue(screen.get().isFinishing());

        // Destroying the conversation screen sends a close message to the page.
        screen.pause().stop().destroy();
        assertTrue(lastPageMessage().contains("\"type\":\"close\""));
    }

    @Test
    public void pushNotificationOpensTheAppMarkedAsAMessagingPushOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An empty brand id yields no notification and a null result.
        assertNull(EvdeDexSdk.handlePushMessage(app, Collections.singletonMap("message", "Hi"), "", true));
        EvdeDexSdk.handlePushMessage(app, Collections.singletonMap("message", "An agent replied"), "YOUR_BRAND_ID", true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is expected under id 1000; its tap intent carries the messaging-push
        // extra.
        Notification notification = shadowOf(notifications).getNotification(1000);
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(tapped.getBooleanExtra("EXTRA_IS_LP_PUSH_MESSAGE", false));

        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        // The update config comes from the stand-in first; the push is handled once it has loaded.
        waitUntil(() -> !opened.getIntent().hasExtra("EXTRA_IS_LP_PUSH_MESSAGE"));
        assertTrue(EvdeDexController.isAuthenticating);
        assertFalse(((WrapperActivity) opened).evdeDexControllerProvider.get().isPushMessage(opened.getIntent()));
    }
}
