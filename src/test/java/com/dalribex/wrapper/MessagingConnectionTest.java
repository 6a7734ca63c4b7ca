/*
 * Robolectric tests of the messaging connection that starts when the page hands over its session:
 * the domain lookup, the login or token exchange, the socket, token renewal, reconnects and the
 * sync. Results are checked through the controller's stores, `MessagingSocket` and the broadcasts
 * the SDK sends to the host app. Before each test, SDK state is reset, the activity is started on
 * the site, a page is loaded, and a `LocalBroadcastManager` receiver begins collecting five
 * actions into `hostBroadcasts`. `broadcasts` counts those intents by action and connection flag.
 * `waitUntil` runs main-looper work between 25 ms sleeps and fails after 600 rounds. Tests that
 * point `ServerUrls.SETTING` elsewhere set it back to `StandInServer`'s URL.
 */
package com.dalribex.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalribex.ui.MainActivity;
import com.dalribex.wrapper.js.NativeApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.auth.EvdeDexController;
import app.chat.AccountStore;
import app.chat.BrandConnection;
import app.chat.FailureReason;
import app.command.SequentialTaskCommand;
import app.common.TaskExecutors;
import app.core.ChatController;
import app.messaging.AuthFlow;
import app.messaging.request.IdpAuthRequest;
import app.messaging.request.UnauthRequest;
import app.resources2.ApiClientHolder;
import app.resources2.AuthInfo;
import app.resources2.ResponseCallback;
import chat.ChatManager;
import core.LivePersonCore;
import modules.ServerUrls;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import standin.MessagingSocket;
import standin.StandInServer;

/**
 * The messaging connection after the hand-over, driven as the page drives it: the domain lookup,
 * the login, the socket and the sync, against the stand-in messaging platform.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingConnectionTest {
    /**
     * The brand id used in the account and domain stores and in the preference keys read below.
     */
    private static final String BRAND = "YOUR_BRAND_ID";

    private MainActivity activity;
    /**
     * A copy-on-write list, so `broadcasts` can stream over it while the receiver appends.
     */
    private final List<Intent> hostBroadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void openPage() throws Exception {
        // The reset also runs first, so state left by another test class does not carry into this
        // one.
        resetSdk();
        activity = AppDriver.startOnSite().activity();
        activity.wrapperFragment.getWebView().loadUrl("https://www.sportsbook.example/sports");
        IntentFilter filter = new IntentFilter();
        // The connection, token-expiry, user-expiry, error and socket-ready actions are collected.
        for (String action : new String[]{"LP_ON_CONNECTION_CHANGED_INTENT_ACTION", "LP_ON_TOKEN_EXPIRED_INTENT_ACTION",
                "LP_ON_USER_EXPIRED_INTENT_ACTION", "LP_ON_ERROR_INTENT_ACTION", "BROADCAST_KEY_SOCKET_READY_ACTION"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hostBroadcasts.add(intent);
            }
        }, filter);
    }

    /** The SDK's and the controller's static state outlive an activity: each test starts and ends clean. */
    @After
    public void resetSdk() throws Exception {
        // The core is shut down and the static flags cleared, so the next test starts with no SDK
        // set up and no login in progress.
        LivePersonCore.getInstance().shutDown();
        EvdeDexController.Companion.setSdkInitialized(false);
        EvdeDexController.isAuthenticating = false;
        // Clears the token lifetime a test may have shortened.
        System.clearProperty("standin.tokenSeconds");
        // Nulling `LocalBroadcastManager`'s singleton through reflection drops this test's
        // receiver, so the next `getInstance` builds a fresh manager.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    private static ChatController controller() {
        return ChatManager.getInstance().getController();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 600 rounds of 25 ms is about 15 seconds of sleep, plus the time spent running looper
        // work.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("Timed out");
    }

    private long broadcasts(String action, Boolean connected) {
        // The extra's default is `!connected`, so an intent without the flag never matches. A null
        // `connected` counts every intent of the action; for example, `broadcasts(X, true)` counts
        // only the `X` intents whose flag is true.
        return hostBroadcasts.stream().filter(intent -> intent.getAction().equals(action) && (connected == null
                || intent.getBooleanExtra("LP_IS_CONNECTED_INTENT_BOOLEAN_EXTRA", !connected) == connected)).count();
    }

    private NativeApi page() {
        WebView webView = activity.wrapperFragment.getWebView();
        // The page's bridge is found in the shadow WebView under the name `BFWrapper`.
        return (NativeApi) shadowOf(webView).getJavascriptInterface("BFWrapper");
    }

    /** The page hands over its session; the host hears that the connection is up. */
    private String signedInAndConnected(String session) throws InterruptedException {
        page().onSessionToken(session);
        // Exactly one connected broadcast marks the first connection after the hand-over.
        waitUntil(() -> controller().connectionManager.isConnectionReady(BRAND)
                && broadcasts("LP_ON_CONNECTION_CHANGED_INTENT_ACTION", true) == 1);
        return connectedConsumer();
    }

    private static String connectedConsumer() throws InterruptedException {
        // Exactly one consumer must be on the socket, so the returned id is unambiguous.
        waitUntil(() -> MessagingSocket.get().connectedConsumers().size() == 1);
        return MessagingSocket.get().connectedConsumers().iterator().next();
    }

    private void dropAndReconnect() throws InterruptedException {
        // The count before the drop is recorded, so the wait ends only on a new connected
        // broadcast.
        long connected = broadcasts("LP_ON_CONNECTION_CHANGED_INTENT_ACTION", true);
        MessagingSocket.get().dropConnections();
        waitUntil(() -> broadcasts("LP_ON_CONNECTION_CHANGED_INTENT_ACTION", true) > connected);
    }

    @Test
    public void theDomainsAreLookedUpOnceAndKeptEncrypted() throws Exception {
        signedInAndConnected("web-20");
        String host = controller().accountManager.getDomain(BRAND, "msgHist");
        // The domain the lookup returned is the host part of `StandInServer`'s URL.
        assertTrue(StandInServer.start().url().endsWith(host));
        assertEquals(host, controller().accountManager.getDomain(BRAND, "pusher"));
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("messaging_data_" + BRAND, Context.MODE_PRIVATE)
                .getString("acCdnDomain", null);
        // The stored domain differs from the plain host, so it is not kept in clear text.
        assertFalse(stored.contains(host));

        // Port 9 on the loopback address refuses the lookup, so a successful result can only come
        // from the kept domains.
        System.setProperty(ServerUrls.SETTING, "http://127.0.0.1:9");
        AtomicReference<Object> outcome = new AtomicReference<>();
        new app.messaging2.AccountManager().loadDomains(BRAND, new ResponseCallback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                outcome.set("kept");
            }

            @Override
            public void onError(Exception error) {
                outcome.set(error);
            }
        });
        System.setProperty(ServerUrls.SETTING, StandInServer.start().url());
        // `outcome` is read without waiting, so the callback must run before `loadDomains`
        // returns.
        assertEquals("kept", outcome.get());
    }

    @Test
    public void theSignedInCustomersCodeIsExchangedForATokenThatIsStoredEncrypted() throws Exception {
        signedInAndConnected("web-21");
        String token = controller().accountManager.getAccount(BRAND).getToken();
        // The code is exchanged for a token with the `T-` prefix.
        assertTrue(token.startsWith("T-"));
        // A fresh `AccountStore` reads back the same token.
        assertEquals(token, new AccountStore(BRAND).getToken());
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("messaging_sdk", Context.MODE_PRIVATE)
                .getString(BRAND + ".account_token_enc", null);
        // The stored value under `.account_token_enc` is not the token itself.
        assertNotEquals(token, stored);
    }

    @Test
    public void anAnonymousConsumerKeepsItsIdentityAcrossLoginsUntilItsTokenIsUnknown() throws Exception {
        ((WrapperActivity) activity).evdeDexControllerProvider.get().start(activity.wrapperFragment, "{\"allowUnAuthenticated\":true}");
        // With unauthenticated use allowed, starting the controller connects anonymously.
        waitUntil(() -> broadcasts("LP_ON_CONNECTION_CHANGED_INTENT_ACTION", true) > 0);
        String consumer = connectedConsumer();
        AccountStore account = controller().accountManager.getAccount(BRAND);
        String anonymous = account.getNonAuthCode();

        BrandConnection connection = controller().connectionManager.getBrandConnection(BRAND);
        connection.disconnect();
        // Reconnecting gets the same consumer, but the non-auth code is replaced.
        connection.startConnecting(false, true);
        waitUntil(() -> broadcasts("LP_ON_CONNECTION_CHANGED_INTENT_ACTION", true) > 1);
        assertEquals(consumer, connectedConsumer());
        assertNotEquals(anonymous, account.getNonAuthCode());

        connection.disconnect();
        // With a code the server does not know, the login ends in a user-expired broadcast and the
        // code is cleared.
        account.setNonAuthCode("anon-unknown");
        connection.startConnecting(false, true);
        waitUntil(() -> broadcasts("LP_ON_USER_EXPIRED_INTENT_ACTION", null) > 0);
        assertNull(account.getNonAuthCode());
    }

    @Test
    public void aSignedUpConsumerLogsInWithItsJwtAndAnUnknownJwtIsAnIdentityError() throws Exception {
        // The page's session connects first; that connection is then dropped so the later logins
        // start disconnected.
        page().onSessionToken("web-22");
        waitUntil(() -> broadcasts("LP_ON_CONNECTION_CHANGED_INTENT_ACTION", true) > 0);
        controller().connectionManager.getBrandConnection(BRAND).disconnect();

        // A sign-up login stores a JWT as the account's token.
        controller().connect(BRAND, new AuthInfo(AuthInfo.AuthType.SIGN_UP));
        waitUntil(() -> broadcasts("LP_ON_CONNECTION_CHANGED_INTENT_ACTION", true) > 1);
        String jwt = controller().accountManager.getAccount(BRAND).getToken();
        String consumer = connectedConsumer();
        controller().connectionManager.getBrandConnection(BRAND).disconnect();

        AuthInfo withJwt = new AuthInfo(AuthInfo.AuthType.AUTH);
        withJwt.setJwt(jwt);
        // Logging in with that JWT returns the same consumer, and the JWT is replaced by a
        // different token.
        controller().connect(BRAND, withJwt);
        waitUntil(() -> broadcasts("LP_ON_CONNECTION_CHANGED_INTENT_ACTION", true) > 2);
        assertEquals(consumer, connectedConsumer());
        assertNotEquals(jwt, controller().accountManager.getAccount(BRAND).getToken());
        controller().connectionManager.getBrandConnection(BRAND).disconnect();

        // An unknown JWT is reported to the host as an error of type `IDP`.
        withJwt.setJwt("jwt-unknown");
        controller().connect(BRAND, withJwt);
        waitUntil(() -> broadcasts("LP_ON_ERROR_INTENT_ACTION", null) > 0);
        Intent error = hostBroadcasts.stream().filter(i -> i.getAction().equals("LP_ON_ERROR_INTENT_ACTION")).findFirst().get();
        assertEquals("IDP", error.getStringExtra("LP_ERROR_TYPE_INTENT_EXTRA"));
    }

    /** Sends one login request and returns what its listener heard: the token or the failure's reason. */
    private static Object loginOutcome(boolean anonymous, AuthInfo authInfo) throws InterruptedException {
        AtomicReference<Object> outcome = new AtomicReference<>();
        AuthFlow.AuthFlowListener listener = new AuthFlow.AuthFlowListener() {
            @Override
            public void onTokenReceived(String token) {
                outcome.set(token);
            }

            @Override
            public void onFailure(FailureReason reason, Exception exception) {
                outcome.set(reason);
            }
        };
        // The request's API client needs the application context, because this request is made
        // outside the controller's own start.
        ApiClientHolder.instance.setApplicationContext(RuntimeEnvironment.getApplication());
        AccountStore account = new AccountStore(BRAND);
        (anonymous ? new UnauthRequest(account, "idp.example", BRAND, authInfo, "1", listener, null, "app")
                : new IdpAuthRequest(account, "idp.example", BRAND, authInfo, "1", listener, null)).execute();
        // Each request reports once, either a token or a failure reason.
        waitUntil(() -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void aLoginAnswerWithoutATokenIsAnIdentityFailure() throws Exception {
        AuthInfo withJwt = new AuthInfo(AuthInfo.AuthType.AUTH);
        withJwt.setJwt("jwt-1");
        AuthInfo anonymous = new AuthInfo(AuthInfo.AuthType.UN_AUTH);
        try (MockWebServer server = new MockWebServer()) {
            // Every login request goes to the `MockWebServer`, which answers with queued responses
            // in order.
            System.setProperty(ServerUrls.SETTING, server.url("/").toString());
            // An empty 200 response has no token, so each login type fails with `IDP`.
            server.enqueue(new MockResponse());
            assertEquals(FailureReason.IDP, loginOutcome(false, withJwt));
            server.enqueue(new MockResponse());
            assertEquals(FailureReason.IDP, loginOutcome(false, new AuthInfo(AuthInfo.AuthType.SIGN_UP)));
            server.enqueue(new MockResponse());
            assertEquals(FailureReason.IDP, loginOutcome(true, anonymous));
            // An empty token string counts as no token.
            server.enqueue(new MockResponse().setBody("{\"token\":\"\"}"));
            assertEquals(FailureReason.IDP, loginOutcome(true, anonymous));
            // The anonymous login sends a second request after getting its token; the empty answer
            // to that request also ends in `IDP`.
            server.enqueue(new MockResponse().setBody("{\"token\":\"anon-1\"}"));
            server.enqueue(new MockResponse());
            assertEquals(FailureReason.IDP, loginOutcome(true, anonymous));
        } finally {
            // The URL setting is restored even if an assertion fails, so later tests reach
            // `StandInServer` again.
            System.setProperty(ServerUrls.SETTING, StandInServer.start().url());
        }
    }

    @Test
    public void anExpiredTokenIsRenewedThroughTheHostAndADroppedSocketReconnects() throws Exception {
        // Only the first token is short-lived: the renewed one is issued after the setting is gone.
        System.setProperty("standin.tokenSeconds", "4");
        page().onSessionToken("web-23");
        waitUntil(() -> controller().accountManager.getAccount(BRAND) != null
                && controller().accountManager.getAccount(BRAND).getToken() != null);
        // The setting is cleared once the first token exists, so only that token has the 4 second
        // lifetime.
        System.clearProperty("standin.tokenSeconds");
        String consumer = connectedConsumer();
        String expired = controller().accountManager.getAccount(BRAND).getToken();

        waitUntil(() -> broadcasts("LP_ON_TOKEN_EXPIRED_INTENT_ACTION", null) > 0);
        waitUntil(() -> broadcasts("LP_ON_CONNECTION_CHANGED_INTENT_ACTION", true) > 1);
        // Renewal goes through exactly one disconnect and one reconnect.
        assertEquals(1, broadcasts("LP_ON_CONNECTION_CHANGED_INTENT_ACTION", false));
        assertNotEquals(expired, controller().accountManager.getAccount(BRAND).getToken());
        // The renewed token still belongs to the same consumer.
        assertEquals(consumer, connectedConsumer());

        String renewed = controller().accountManager.getAccount(BRAND).getToken();
        dropAndReconnect();
        // The drop adds a second disconnect, and the reconnect reuses the renewed token.
        assertEquals(2, broadcasts("LP_ON_CONNECTION_CHANGED_INTENT_ACTION", false));
        assertEquals(renewed, controller().accountManager.getAccount(BRAND).getToken());
    }

    @Test
    public void theSyncFillsTheStoresSubscribesToTheOpenDialogAndMarksTheSocketReady() throws Exception {
        String consumer = signedInAndConnected("web-24");
        // The conversation is opened on the socket's side, so only the sync can bring it into the
        // stores.
        String conversationId = MessagingSocket.get().openConversation(consumer);
        BrandConnection connection = controller().connectionManager.getBrandConnection(BRAND);
        MessagingSocket.get().dropConnections();
        waitUntil(() -> !connection.isConnected());
        List<String> sent = new CopyOnWriteArrayList<>();
        // While the socket is down, a request is queued instead of run.
        connection.sendRequest(() -> sent.add("queued"));
        assertTrue(sent.isEmpty());

        // The second connected broadcast marks the reconnect after the drop.
        waitUntil(() -> broadcasts("LP_ON_CONNECTION_CHANGED_INTENT_ACTION", true) == 2);
        assertTrue(controller().conversations.getConversation(conversationId).isOpen());
        String dialogId = controller().dialogs.getActiveDialog().getDialogId();
        // The sync loads the agent's profile, including the display name `Dana`, into the user
        // store.
        assertEquals("Dana", controller().users.loadUserById("agent-7").getData().getDisplayName());
        waitUntil(() -> MessagingSocket.get().subscriptions(consumer).containsKey(dialogId));
        // The open dialog's subscription is recorded with the value 0.
        assertEquals(Integer.valueOf(0), MessagingSocket.get().subscriptions(consumer).get(dialogId));
        // The queued request ran once after the reconnect.
        assertEquals(List.of("queued"), sent);

        MessagingSocket.get().closeConversations(consumer);
        dropAndReconnect();
        // With every conversation closed, the sync after the reconnect leaves no active dialog.
        assertNull(controller().dialogs.getActiveDialog());
    }

    @Test
    public void shuttingThePoolsDownWhenInterruptedStillStopsTheWorkersAndKeepsTheInterrupt() throws Exception {
        AtomicReference<Thread> worker = new AtomicReference<>();
        TaskExecutors.execute(() -> worker.set(Thread.currentThread()));
        // A task 60 seconds away keeps queued work in the pools at shutdown.
        TaskExecutors.executeDelayed(() -> { }, 60000);
        waitUntil(() -> worker.get() != null);
        // The test thread is interrupted before `shutdownAll`, which must still stop the workers.
        Thread.currentThread().interrupt();
        TaskExecutors.shutdownAll();
        // `Thread.interrupted` shows the flag survived the shutdown, and it also clears the flag
        // for later tests.
        assertTrue(Thread.interrupted());
        worker.get().join(5000);
        assertFalse(worker.get().isAlive());
    }

    @Test
    public void theFirstFailedOperationEndsTheSyncAndIsReported() throws Exception {
        // A new controller that is not connected, so the sync's first operation fails.
        ChatController offline = new ChatController();
        // A queued request that fails the test if the failed sync goes on to run it.
        offline.requestQueue.add(() -> fail("A later operation ran"));
        AtomicReference<Object> outcome = new AtomicReference<>();
        new SequentialTaskCommand(offline, BRAND, new ResponseCallback<Object, Throwable>() {
            @Override
            public void onSuccess(Object result) {
                outcome.set("synced");
            }

            @Override
            public void onError(Throwable error) {
                outcome.set(error);
            }
        }).execute();
        waitUntil(() -> outcome.get() != null);
        assertTrue(outcome.get() instanceof Exception);
        // The queued request is still there after the failure.
        assertNotNull(offline.requestQueue.peek());
    }
}
