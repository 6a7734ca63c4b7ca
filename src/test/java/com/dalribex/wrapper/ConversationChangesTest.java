/*
 * Robolectric tests of how a conversation changes after the hand-over, driven through the
 * Conversations helpers and MessagingSocket. Before each test, the app starts, a consumer signs in
 * and a new conversation is opened and synced; after each test, the SDK's static state is reset.
 * The tests cover three things: resolving by the consumer or the agent, judged by the originator
 * of the stored resolve message; an urgent-answer request and the TTR and off-hours local
 * broadcasts that follow; and the stored welcome message and quick replies. Work done by the app
 * is awaited with waitUntil polling rather than read straight away.
 */
package com.dalribex.wrapper;

import static com.dalribex.wrapper.Conversations.BRAND;
import static com.dalribex.wrapper.Conversations.controller;
import static com.dalribex.wrapper.Conversations.signIn;
import static com.dalribex.wrapper.Conversations.start;
import static com.dalribex.wrapper.Conversations.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalribex.ui.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.ChatMessage;
import app.chat.MessageRow;
import app.chat.MessageStore;
import app.chat.TtrTime;
import app.model.ChangeTtrTypeCallback;
import model.TtrType;
import standin.MessagingHistory;
import standin.MessagingSocket;

/**
 * The conversation the hand-over opens, resolved, asked to be answered urgently, and carrying the
 * welcome message and quick replies, over the stand-in messaging platform.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationChangesTest {
    /**
     * Consumer id that signIn returns; every MessagingSocket call and history count in these tests
     * is keyed by it.
     */
    private String consumer;

    @Before
    public void openConversation() throws Exception {
        MainActivity activity = start();
        consumer = signIn(activity);
        // Opened here so each test begins with an active dialog and a finished sync.
        openNewConversation();
    }

    @After
    public void resetSdk() {
        Conversations.resetSdk();
    }

    /** The consumer hears of it on its next sync, which ends by searching the closed conversations' history. */
    private void openNewConversation() throws Exception {
        // The search count before the change; the wait below needs a higher count, so an earlier
        // sync's search cannot satisfy it.
        int searched = MessagingHistory.searches(consumer);
        MessagingSocket.get().openConversation(consumer);
        // Dropping the connections makes the app reconnect, and that reconnect's sync is where it
        // learns of the new conversation.
        MessagingSocket.get().dropConnections();
        // Three conditions must all hold: an active dialog, a ready connection, and a new history
        // search, which marks the end of the sync.
        waitUntil(() -> controller().dialogs.getActiveDialog() != null && controller().connectionManager.isConnectionReady(BRAND)
                && MessagingHistory.searches(consumer) > searched);
    }

    /**
     * Queries every stored message for the given key, passing -1 for each of the three numeric
     * arguments. Returns the first row whose text equals the given text exactly, or null if there
     * is none. Null data is treated as an empty list.
     */
    private static ChatMessage stored(MessageStore.MessageQueryType by, String id, String text) {
        List<MessageRow> rows = controller().messages.queryMessagesAsync(by, id, -1, -1, -1).getData();
        // A null result from getData() becomes an empty list, so the method returns null instead
        // of throwing.
        for (MessageRow row : rows == null ? List.<MessageRow>of() : rows) {
            if (row.getMessage().getText().equals(text)) {
                return row.getMessage();
            }
        }
        return null;
    }

    /** Resolves the open conversation, and waits for its resolve message: by whom it was resolved. */
    private static String resolvedBy(Runnable resolve) throws Exception {
        // The dialog id is read first, because after the resolve getActiveDialog() returns null,
        // which is what the wait below checks for.
        String dialogId = controller().dialogs.getActiveDialog().getDialogId();
        resolve.run();
        // The resolve message is the stored row with empty text in that conversation. The wait
        // needs both the closed dialog and that row, because either one may appear first.
        waitUntil(() -> controller().dialogs.getActiveDialog() == null
                && stored(MessageStore.MessageQueryType.ConversationId, dialogId, "") != null);
        ChatMessage resolved = stored(MessageStore.MessageQueryType.ConversationId, dialogId, "");
        assertEquals(ChatMessage.MessageType.SYSTEM_RESOLVED, resolved.getMessageType());
        // The originator of the SYSTEM_RESOLVED message tells who closed the conversation: the
        // consumer's id or the agent's.
        return resolved.getOriginatorId();
    }

    @Test
    public void theConsumerResolvesTheConversationOrTheDialogAndTheAgentResolvesTheNext() throws Exception {
        assertEquals(consumer, resolvedBy(() -> controller().resolveConversation(BRAND)));
        // After the consumer resolves, the brand also has no active conversation.
        assertEquals(null, controller().conversations.getActiveConversation(BRAND));
        // Each resolve closes the dialog, so the next case needs a new conversation to be opened
        // and synced.
        openNewConversation();
        assertEquals(consumer, resolvedBy(() -> controller().resolveDialog(BRAND)));
        openNewConversation();
        // The agent id is taken before resolving, because afterwards there is no active dialog to
        // read it from.
        String agent = controller().dialogs.getActiveDialog().getAssignedAgentId();
        assertEquals(agent, resolvedBy(() -> {
            try {
                MessagingSocket.get().changes().agentResolves(consumer);
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so the socket's exception is wrapped
                // as an unchecked one.
                throw new IllegalStateException(e);
            }
        }));
    }

    @Test
    public void anUrgentAnswerIsAskedForItsTimeShownAndOffHoursShownInstead() throws Exception {
        // Thread-safe lists, because the receiver and the callback may add items while waitUntil
        // reads them.
        List<Intent> told = new CopyOnWriteArrayList<>();
        // One receiver listens for both actions and records them in arrival order: index 0 is
        // expected to be the TTR update and index 1 the off-hours notice.
        IntentFilter filter = new IntentFilter("BROADCAST_UPDATE_CONVERSATION_TTR");
        filter.addAction("BROADCAST_UPDATE_CONVERSATION_OFF_HOURS");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        told.add(intent);
                    }
                }, filter);
        List<String> changed = new CopyOnWriteArrayList<>();
        controller().changeTtrType(BRAND, TtrType.URGENT, new ChangeTtrTypeCallback() {
            @Override
            public void onSuccess(String ttrType) {
                changed.add(ttrType);
            }

            @Override
            public void onError(Exception error) {
                // Any error reported by the TTR change fails the test at once, with the error's
                // message.
                fail(error.getMessage());
            }
        });
        // Waits for both the callback's "URGENT" and the stored conversation's type, because they
        // may arrive at different times.
        waitUntil(() -> changed.contains("URGENT") && controller().conversations.getActiveConversation(BRAND).getTtrType() == TtrType.URGENT);
        // Moves the main looper's clock on by 10 seconds; the TTR broadcast that follows is
        // checked below as "0 : 0 : 10".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitUntil(() -> !told.isEmpty());
        TtrTime ttr = told.get(0).getParcelableExtra("CONVERSATION_TTR_TIME");
        assertEquals("0 : 0 : 10", ttr.toString());

        // 7,200,000 ms is two hours after now; the same value must come back unchanged in the
        // broadcast.
        long tillWhen = System.currentTimeMillis() + 7_200_000;
        MessagingSocket.get().changes().offHoursUntil(consumer, tillWhen);
        // A second broadcast is expected, and it must be the off-hours one.
        waitUntil(() -> told.size() == 2);
        assertEquals("BROADCAST_UPDATE_CONVERSATION_OFF_HOURS", told.get(1).getAction());
        // The default of 0 makes the assertion fail if the extra is missing.
        assertEquals(tillWhen, told.get(1).getLongExtra("DELAY_TILL_WHEN", 0));
    }

    @Test
    public void theWelcomeMessageAndQuickRepliesAreStored() throws Exception {
        // The welcome message is stored under the brand's target id, not under a conversation id.
        ChatMessage welcome = stored(MessageStore.MessageQueryType.TargetId, BRAND, "Welcome! How can we help you today?");
        // The welcome message carries the fixed server sequence -4.
        assertEquals(-4, welcome.getServerSequence());

        // The agent's question carries quickReplies with a single button titled "Football", which
        // is later looked for in the stored replies' JSON.
        MessagingSocket.get().changes().agentAsks(consumer, "Which sport?", new JSONObject(
                "{\"type\":\"quickReplies\",\"itemsPerRow\":8,\"replies\":[{\"type\":\"button\",\"title\":\"Football\"}]}"));
        // Polls until the brand has stored quick replies; before that, getQuickReplies returns
        // null.
        waitUntil(() -> controller().messages.getQuickReplies(BRAND) != null);
        assertTrue(controller().messages.getQuickReplies(BRAND).getRepliesJson().contains("Football"));
    }
}
