package com.dalribex.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.dalribex.ui.MainActivity;
import com.dalribex.wrapper.js.NativeApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.auth.EvdeDexController;
import app.chat.ChatMessage;
import app.chat.EmptyListener;
import app.chat.MessageRow;
import app.chat.MessageStore;
import app.core.ChatController;
import chat.ChatManager;
import core.LivePersonCore;
import modules.ServerUrls;
import standin.MessagingSocket;
import standin.StandInServer;

/**
 * The messages of the conversation the hand-over opens, sent and received over the stand-in
 * messaging platform and kept in the message database.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private static final String BRAND = "YOUR_BRAND_ID";

    private MainActivity activity;
    private String consumer;

    @Before
    public void openConversation() throws Exception {
        System.setProperty(ServerUrls.SETTING, StandInServer.start().url());
        resetSdk();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.wrapperFragment.getWebView().loadUrl("https://www.sportsbook.example/sports");
        WebView webView = activity.wrapperFragment.getWebView();
        ((NativeApi) shadowOf(webView).getJavascriptInterface("BFWrapper")).onSessionToken("web-" + System.nanoTime());
        waitUntil(() -> MessagingSocket.get().connectedConsumers().size() == 1 && controller().connectionManager.isConnectionReady(BRAND));
        consumer = MessagingSocket.get().connectedConsumers().iterator().next();
        MessagingSocket.get().openConversation(consumer);
        MessagingSocket.get().dropConnections();
        waitUntil(() -> controller().dialogs.getActiveDialog() != null && controller().connectionManager.isConnectionReady(BRAND)
                && MessagingSocket.get().subscriptions(consumer).size() == 1);
    }

    @After
    public void resetSdk() {
        LivePersonCore.getInstance().shutDown();
        EvdeDexController.Companion.setSdkInitialized(false);
        EvdeDexController.isAuthenticating = false;
        MessagingSocket.get().holdAnswers(false);
    }

    private static ChatController controller() {
        return ChatManager.getInstance().getController();
    }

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

    /** The dialog's stored messages, as the conversation screen queries them. */
    private static List<MessageRow> stored() {
        ArrayList<MessageRow> rows = controller().messages.queryMessagesAsync(MessageStore.MessageQueryType.ConversationId,
                controller().dialogs.getActiveDialog().getDialogId(), -1, -1, -1).getData();
        return rows == null ? List.of() : rows;
    }

    private static ChatMessage storedText(String text) {
        for (MessageRow row : stored()) {
            if (row.getMessage().getText().equals(text)) {
                return row.getMessage();
            }
        }
        return null;
    }

    @Test
    public void aTextIsMaskedStoredPendingAndSentWithItsSequenceAndOneUnansweredFails() throws Exception {
        assertTrue(controller().sendMessage(BRAND, "card 4111111111111111 please"));
        String masked = "card **************** please";
        waitUntil(() -> storedText(masked) != null && storedText(masked).getMessageState() == ChatMessage.MessageState.SENT);
        assertEquals(0, storedText(masked).getServerSequence());
        assertEquals(1, stored().size());
        assertEquals(masked, MessagingSocket.get().events(consumer).get(0).getJSONObject("payload").getJSONObject("content").getString("text"));

        MessagingSocket.get().holdAnswers(true);
        controller().sendMessage(BRAND, "anyone there?");
        waitUntil(() -> storedText("anyone there?") != null);
        assertEquals(ChatMessage.MessageState.PENDING, storedText("anyone there?").getMessageState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitUntil(() -> storedText("anyone there?").getMessageState() == ChatMessage.MessageState.ERROR);
    }

    @Test
    public void anAgentsMessageIsStoredShownAndReadOnTheOpenConversationScreen() throws Exception {
        Robolectric.buildActivity(app.ui.ConversationActivity.class).setup();
        List<Long> updates = new CopyOnWriteArrayList<>();
        controller().messages.attachListener(new EmptyListener() {
            @Override
            public void onMessagesUpdated(long fromTime, long toTime) {
                updates.add(toTime);
            }
        }, MessageStore.MessageQueryType.TargetId, BRAND);

        MessagingSocket.get().agentSays(consumer, "Hello, how can I help?");
        waitUntil(() -> storedText("Hello, how can I help?") != null && !updates.isEmpty());
        waitUntil(() -> storedText("Hello, how can I help?").getMessageState() == ChatMessage.MessageState.READ);
        JSONObject receipt = MessagingSocket.get().events(consumer).get(1);
        assertEquals("READ", receipt.getJSONObject("payload").getString("status"));
        assertEquals(0, receipt.getJSONObject("payload").getJSONArray("sequenceNumbers").getInt(0));
    }
}
