package com.dalribex.wrapper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.dalribex.ui.MainActivity;
import com.dalribex.wrapper.js.NativeApi;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.auth.EvdeDexController;
import app.core.ChatController;
import app.ui.ConversationActivity;
import chat.ChatManager;
import core.LivePersonCore;
import standin.MessagingSocket;

/**
 * Takes the app to the brand's conversation as its user does: the app starts against the
 * stand-in, the page hands over its session token, the brand opens a conversation and the hand-over
 * shows its screen. The SDK's static state outlives an activity, so each test starts and ends it clean.
 */
final class Conversations {
    static final String BRAND = "YOUR_BRAND_ID";

    private Conversations() {
    }

    static ChatController controller() {
        return ChatManager.getInstance().getController();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        waitUntil(condition, Duration.ZERO);
    }

    /** Waits as above, moving the clock on by the step each time (for what is handed over after a delay). */
    static void waitUntil(BooleanSupplier condition, Duration clockStep) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(clockStep);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("Timed out");
    }

    static void resetSdk() {
        LivePersonCore.getInstance().shutDown();
        EvdeDexController.Companion.setSdkInitialized(false);
        EvdeDexController.isAuthenticating = false;
    }

    /** Starts the app as Android does (its Picasso provider too) against the stand-in, on the jurisdiction's site. */
    static MainActivity start() throws Exception {
        resetSdk();
        MainActivity activity = AppDriver.startOnSite().activity();
        Robolectric.setupContentProvider(PicassoProvider.class);
        return activity;
    }

    /** The page hands over its session token; the consumer that then connects to messaging. */
    static String signIn(MainActivity activity) throws Exception {
        WebView webView = activity.wrapperFragment.getWebView();
        webView.loadUrl("https://www.sportsbook.example/sports");
        ((NativeApi) shadowOf(webView).getJavascriptInterface("BFWrapper")).onSessionToken("web-" + System.nanoTime());
        waitUntil(() -> MessagingSocket.get().connectedConsumers().size() == 1 && controller().connectionManager.isConnectionReady(BRAND));
        return MessagingSocket.get().connectedConsumers().iterator().next();
    }

    /** The brand opens a conversation, which the consumer syncs and subscribes to after a reconnect. */
    static void openConversation(String consumer) throws Exception {
        MessagingSocket.get().openConversation(consumer);
        MessagingSocket.get().dropConnections();
        waitUntil(() -> controller().dialogs.getActiveDialog() != null && controller().connectionManager.isConnectionReady(BRAND)
                && MessagingSocket.get().subscriptions(consumer).size() == 1);
    }

    /** The conversation screen that the hand-over asked Android to start. */
    static ActivityController<ConversationActivity> showConversation(MainActivity activity) throws Exception {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ConversationActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }
}
