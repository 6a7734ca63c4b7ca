/*
 * Robolectric tests of how the chat controller sends, receives and stores the messages of the open
 * conversation. `MessagingSocket` records what the consumer published and can hold back its
 * answers. `stored` reads the active dialog's rows the way the conversation screen queries them,
 * and `storedText` finds one of those rows by its text. `storeCursorsClosed` scans Robolectric's
 * close-guard errors for cursors the message store opened and never closed. `message` builds a
 * pending message in the active dialog for the tests that write rows directly. After each test the
 * SDK is reset, and the two settings a test may change are turned back off.
 */
package com.dalribex.wrapper;

import static com.dalribex.wrapper.Conversations.BRAND;
import static com.dalribex.wrapper.Conversations.controller;
import static com.dalribex.wrapper.Conversations.signIn;
import static com.dalribex.wrapper.Conversations.start;
import static com.dalribex.wrapper.Conversations.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalribex.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.ChatMessage;
import app.chat.EmptyListener;
import app.chat.FileAttachment;
import app.chat.MessageRow;
import app.chat.MessageStore;
import app.common.EncryptionVersion;
import app.db.migrations.FileStatusHolder.FileStatus;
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
        // A failing test could leave answers held or logging on, so both are reset here rather
        // than inside the tests.
        MessagingSocket.get().holdAnswers(false);
        Logger.setLoggingEnabled(false);
    }

    /** The dialog's stored messages, as the conversation screen queries them. */
    private static List<MessageRow> stored() {
        // Queried by the active dialog's id, with -1 for the remaining bounds; a null result is
        // turned into an empty list so callers can always iterate.
        ArrayList<MessageRow> rows = controller().messages.queryMessagesAsync(MessageStore.MessageQueryType.ConversationId,
                controller().dialogs.getActiveDialog().getDialogId(), -1, -1, -1).getData();
        return rows == null ? List.of() : rows;
    }

    private static ChatMessage storedText(String text) {
        // Returns the first row whose text matches exactly, or null if no row matches.
        for (MessageRow row : stored()) {
            if (row.getMessage().getText().equals(text)) {
                return row.getMessage();
            }
        }
        return null;
    }

    /** No cursor that the message store queried for a message it stores is left open. */
    private static boolean storeCursorsClosed() {
        List<Throwable> opened;
        try {
            // The close guard's error list can change while the database's worker is opening or
            // closing a cursor, which throws on reading.
            opened = ShadowCloseGuard.getErrors();
        } catch (ConcurrentModificationException e) {
            // The database's worker opened or closed one meanwhile: looked at again.
            return false;
        }
        for (Throwable open : opened) {
            // Index 0 is the innermost frame, so `at[i]` is the caller of `at[i - 1]`. A leak
            // counts only when `query` was called directly from `MessageStore`, `AddMessagesTask`
            // or one of their inner classes, which the trailing `.*` matches.
            StackTraceElement[] at = open.getStackTrace();
            for (int i = 1; i < at.length; i++) {
                if (at[i - 1].getMethodName().equals("query") && at[i].getClassName().matches("app\\.chat\\.(MessageStore|AddMessagesTask).*")) {
                    return false;
                }
            }
        }
        return true;
    }

    private static ChatMessage message(String eventId, String text, ChatMessage.MessageType type) {
        return new ChatMessage(controller().getConsumerId(BRAND), text, System.currentTimeMillis(),
                controller().dialogs.getActiveDialog().getDialogId(), eventId, type, ChatMessage.MessageState.PENDING, EncryptionVersion.NONE);
    }

    @Test
    public void aTextIsMaskedStoredPendingAndSentWithItsSequenceAndOneUnansweredFails() throws Exception {
        // Logging is switched on so the check further down has log lines to inspect.
        Logger.setLoggingEnabled(true);
        // The card number is masked with one asterisk per digit, 16 in all, before the message is
        // stored or sent.
        assertTrue(controller().sendMessage(BRAND, "card 4111111111111111 please"));
        String masked = "card **************** please";
        waitUntil(() -> storedText(masked) != null && storedText(masked).getMessageState() == ChatMessage.MessageState.SENT);
        // The first message of the conversation gets server sequence 0.
        assertEquals(0, storedText(masked).getServerSequence());
        // And the masked-message notice after it.
        assertEquals(2, stored().size());
        // Only the masked text is published.
        assertEquals(masked, MessagingSocket.get().events(consumer).get(0).getJSONObject("payload").getJSONObject("content").getString("text"));

        // From here on `MessagingSocket` does not acknowledge what the consumer sends.
        MessagingSocket.get().holdAnswers(true);
        controller().sendMessage(BRAND, "anyone there?");
        waitUntil(() -> storedText("anyone there?") != null);
        // The device log has neither text as the consumer typed it.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("4111111111111111") || log.msg.contains("anyone there?")));
        assertEquals(ChatMessage.MessageState.PENDING, storedText("anyone there?").getMessageState());
        // Its wait for the answer starts once it is sent, after it is stored: the clock moves on until it ends.
        waitUntil(() -> {
            // Each check moves the main looper 31 seconds on, past the wait for the answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            return storedText("anyone there?").getMessageState() == ChatMessage.MessageState.ERROR;
        });
    }

    @Test
    public void anAgentsMessageIsStoredShownAndReadOnTheOpenConversationScreen() throws Exception {
        // An open conversation screen is what makes an incoming message count as read.
        Robolectric.buildActivity(app.ui.ConversationActivity.class).setup();
        List<Long> updates = new CopyOnWriteArrayList<>();
        // Records each update the store reports for the brand, to show that listeners hear of the
        // incoming message.
        controller().messages.attachListener(new EmptyListener() {
            @Override
            public void onMessagesUpdated(long fromTime, long toTime) {
                updates.add(toTime);
            }
        }, MessageStore.MessageQueryType.TargetId, BRAND);

        MessagingSocket.get().agentSays(consumer, "Hello, how can I help?");
        waitUntil(() -> storedText("Hello, how can I help?") != null && !updates.isEmpty());
        waitUntil(() -> storedText("Hello, how can I help?").getMessageState() == ChatMessage.MessageState.READ);
        // The read receipt is the consumer's second published event; its payload marks sequence 0
        // as `READ`.
        JSONObject receipt = MessagingSocket.get().events(consumer).get(1);
        assertEquals("READ", receipt.getJSONObject("payload").getString("status"));
        assertEquals(0, receipt.getJSONObject("payload").getJSONArray("sequenceNumbers").getInt(0));
    }

    @Test
    public void aPageWithAStatusOfNoSequencesIsStoredAndMessagesWithoutEventIdsAreToldApart() throws Exception {
        // Each change copies `agent` through `toString`, so the two changes do not share and
        // mutate one `JSONObject`.
        JSONObject agent = new JSONObject().put("senderId", "agent-7").put("sender", new JSONObject().put("role", "ASSIGNED_AGENT"));
        // The status event carries an empty `sequenceNumbers` array and no `sequenceNumber`; the
        // text event has sequence 1.
        JSONArray changes = new JSONArray()
                .put(new JSONObject(agent.toString()).put("eventId", "ev-status").put("payload", new JSONObject()
                        .put("type", "AcceptStatusEvent").put("status", "ACCEPT").put("sequenceNumbers", new JSONArray())))
                .put(new JSONObject(agent.toString()).put("eventId", "ev-text").put("sequenceNumber", 1).put("payload", new JSONObject()
                        .put("type", "ContentEvent").put("category", "text_plain").put("content", new JSONObject().put("text", "Still there?"))));
        // Delivered as one notification for the active dialog, as if it had arrived from the
        // socket.
        controller().onNotification(BRAND, new JSONObject().put("type", "MessagingEventNotification").put("body", new JSONObject()
                .put("dialogId", controller().dialogs.getActiveDialog().getDialogId()).put("changes", changes)));
        waitUntil(() -> storedText("Still there?") != null);
        // Storing the page must not leave any of the store's cursors open.
        waitUntil(MessagesTest::storeCursorsClosed);

        // An unknown event id yields null data, not an error.
        assertNull(controller().messages.getMessageByEventId("ev-unknown").getData());
        // Two messages without event ids but with different texts must not compare as the same
        // message.
        assertNotEquals(0, new MessageRow(message(null, "Hi", ChatMessage.MessageType.CONSUMER), null, null)
                .compareMessages(new MessageRow(message(null, "Bye", ChatMessage.MessageType.CONSUMER), null, null)));
    }

    @Test
    public void pendingImagesStillUploadingAreNotResentWhileAPendingTextIs() throws Exception {
        for (String id : new String[]{"img-1", "img-2", "txt-1"}) {
            // Two images and one text, all stored `PENDING`.
            ChatMessage.MessageType type = id.startsWith("img") ? ChatMessage.MessageType.CONSUMER_IMAGE : ChatMessage.MessageType.CONSUMER;
            long row = controller().messages.insertOrUpdateMessage(BRAND, message(id, id, type), false).getData();
            if (type == ChatMessage.MessageType.CONSUMER_IMAGE) {
                // Each image gets a file row whose status is set to `UPLOADING`.
                controller().fileStore.updateStatus(controller().fileStore.addFile(row, new FileAttachment(null, "JPG", null, null, row)).getData(), FileStatus.UPLOADING);
            }
        }
        // Resending must publish only the text; every event recorded for the consumer must be
        // `txt-1`.
        controller().messages.resendPendingMessages(BRAND);
        waitUntil(() -> storedText("txt-1").getMessageState() == ChatMessage.MessageState.SENT);
        for (JSONObject sent : MessagingSocket.get().events(consumer)) {
            assertEquals("txt-1", sent.getString("eventId"));
        }
        assertEquals(ChatMessage.MessageState.PENDING, storedText("img-1").getMessageState());
        assertEquals(ChatMessage.MessageState.PENDING, storedText("img-2").getMessageState());
        // Resending must also close every cursor it opened.
        waitUntil(MessagesTest::storeCursorsClosed);
    }
}
