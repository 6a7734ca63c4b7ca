package com.dalribex.wrapper;

import static com.dalribex.wrapper.Conversations.BRAND;
import static com.dalribex.wrapper.Conversations.controller;
import static com.dalribex.wrapper.Conversations.signIn;
import static com.dalribex.wrapper.Conversations.start;
import static com.dalribex.wrapper.Conversations.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalribex.ui.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.ChatMessage;
import app.chat.EmptyListener;
import app.chat.MessageRow;
import app.chat.MessageStore;
import logging.Logger;
import standin.MessagingSocket;

/**
 * The messages of the conversation the hand-over opens, sent and received over the stand-in
 * messaging platform and kept in the message database.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private MainActivity activity;
    private String consumer;

    @Before
    public void openConversation() throws Exception {
        activity = start();
        consumer = signIn(activity);
        Conversations.openConversation(consumer);
    }

    @After
    public void resetSdk() {
        Conversations.resetSdk();
        MessagingSocket.get().holdAnswers(false);
        Logger.setLoggingEnabled(false);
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
        Logger.setLoggingEnabled(true);
        assertTrue(controller().sendMessage(BRAND, "card 4111111111111111 please"));
        String masked = "card **************** please";
        waitUntil(() -> storedText(masked) != null && storedText(masked).getMessageState() == ChatMessage.MessageState.SENT);
        assertEquals(0, storedText(masked).getServerSequence());
        // And the masked-message notice after it.
        assertEquals(2, stored().size());
        assertEquals(masked, MessagingSocket.get().events(consumer).get(0).getJSONObject("payload").getJSONObject("content").getString("text"));

        MessagingSocket.get().holdAnswers(true);
        controller().sendMessage(BRAND, "anyone there?");
        waitUntil(() -> storedText("anyone there?") != null);
        // The device log has neither text as the consumer typed it.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("4111111111111111") || log.msg.contains("anyone there?")));
        assertEquals(ChatMessage.MessageState.PENDING, storedText("anyone there?").getMessageState());
        // Its wait for the answer starts once it is sent, after it is stored: the clock moves on until it ends.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            return storedText("anyone there?").getMessageState() == ChatMessage.MessageState.ERROR;
        });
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
