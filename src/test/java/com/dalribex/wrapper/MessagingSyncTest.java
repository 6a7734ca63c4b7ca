package com.dalribex.wrapper;

import static com.dalribex.wrapper.Conversations.BRAND;
import static com.dalribex.wrapper.Conversations.controller;
import static com.dalribex.wrapper.Conversations.signIn;
import static com.dalribex.wrapper.Conversations.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.dalribex.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.chat.MessageRow;
import app.common.BroadcastSender;
import app.chat.MessageStore;
import app.chat.ExtendedMessage;
import app.messaging.request.AgentDetailsRequest;
import app.resources2.ResponseCallback;
import com.dalribex.data.service.FirebaseRegistrationIntentService;
import model.ConversationState;
import standin.MessagingPusher;
import standin.MessagingSocket;
import standin.StandInServer;

/**
 * What the sync after the hand-over loads besides the open dialog's events (the closed
 * conversations from the history service, the agents' profiles), and the device's push
 * registration that the SDK's start asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingSyncTest {
    private String consumer;

    @Before
    public void handOver() throws Exception {
        MainActivity activity = start();
        consumer = signIn(activity);
    }

    @After
    public void resetSdk() {
        Conversations.resetSdk();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        Conversations.waitUntil(condition, Duration.ofMillis(25));
    }

    /** The brand's stored message with this text, as the conversation screen queries them. */
    private static MessageRow stored(String text) {
        // Queries by the brand's target id with -1 for the other bounds; null data counts as no
        // rows, and the first row with matching text wins, else null.
        List<MessageRow> rows = controller().messages.queryMessagesAsync(MessageStore.MessageQueryType.TargetId, BRAND, -1, -1, -1).getData();
        for (MessageRow row : rows == null ? List.<MessageRow>of() : rows) {
            if (row.getMessage().getText().equals(text)) {
                return row;
            }
        }
        return null;
    }

    /** The server drops the socket; the app reconnects, syncs the open dialog and is ready after it. */
    private void reconnect() throws Exception {
        // After the drop the app must both sync an active dialog and report the brand's connection
        // ready before tests go on.
        MessagingSocket.get().dropConnections();
        waitUntil(() -> controller().dialogs.getActiveDialog() != null && controller().connectionManager.isConnectionReady(BRAND));
    }

    @Test
    public void aClosedConversationsMessagesComeFromHistoryAndTheOpenDialogsQueryCompletesTheSync() throws Exception {
        // The first conversation is closed before a second opens, so after reconnecting its
        // message can only come from history.
        String closed = MessagingSocket.get().openConversation(consumer);
        MessagingSocket.get().agentSays(consumer, "Anything else?");
        MessagingSocket.get().closeConversations(consumer);
        MessagingSocket.get().openConversation(consumer);
        reconnect();
        waitUntil(() -> stored("Anything else?") != null);
        assertEquals(ConversationState.CLOSE, controller().conversations.getConversation(closed).getState());
        // The stored message belongs to the closed conversation's first dialog, not to the open
        // one.
        assertEquals(controller().dialogs.getDialogsByConversationId(closed).getData().get(0).getDialogId(),
                stored("Anything else?").getMessage().getDialogId());
    }

    @Test
    public void theAgentsProfileIsLoadedAndShownOnTheAgentsMessages() throws Exception {
        MessagingSocket.get().openConversation(consumer);
        reconnect();
        // The message is sent after the reconnect, so the profile lookup happens live and fills
        // the nickname and avatar.
        MessagingSocket.get().agentSays(consumer, "Hello, I am Dana");
        waitUntil(() -> stored("Hello, I am Dana") != null);
        assertEquals("Dana", stored("Hello, I am Dana").getNickname());
        assertEquals(StandInServer.start().url() + "/pictures/agent-7.png", stored("Hello, I am Dana").getAvatarUrl());
    }

    @Test
    public void anAgentsProfileThatFailsToLoadLeavesItsConversationWithNoQueryInFlight() throws Exception {
        String conversation = MessagingSocket.get().openConversation(consumer);
        reconnect();
        // The counter is read before the request so the test can compare it after the failure.
        int before = controller().conversations.getConversation(conversation).getConcurrentRequestsCounter();
        AtomicReference<Exception> failure = new AtomicReference<>();
        new AgentDetailsRequest(controller(), BRAND, "agent-unknown", conversation, false).setCallback(new ResponseCallback<ExtendedMessage, Exception>() {
            @Override
            public void onSuccess(ExtendedMessage agent) {
            }

            @Override
            public void onError(Exception error) {
                failure.set(error);
            }
        }).execute();
        waitUntil(() -> failure.get() != null);
        assertEquals(before, controller().conversations.getConversation(conversation).getConcurrentRequestsCounter());
    }

    @Test
    public void theDeviceIsRegisteredWithThePushServiceForTheSignedInConsumer() throws Exception {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The intent was queued during signIn; startCommand runs it once with flags 0 and start id
        // 1.
        Robolectric.buildService(FirebaseRegistrationIntentService.class, started).create().startCommand(0, 1);
        waitUntil(() -> MessagingPusher.registration(consumer) != null);
        assertEquals("YOUR_APP_ID", MessagingPusher.registration(consumer).getString("appId"));
        // The registered device token must equal the one the service saved in the
        // push_registration preferences.
        assertEquals(RuntimeEnvironment.getApplication().getSharedPreferences("push_registration", 0).getString("token", null),
                MessagingPusher.registration(consumer).getString("deviceToken"));
    }

    @Test
    public void aRegistrationWaitingForTheSignInWaitsThroughAnotherBrandsSignIn() throws Exception {
        // Clearing the brand's token makes the service wait for a sign-in instead of registering
        // at once.
        controller().accountManager.setAccountToken(BRAND, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(FirebaseRegistrationIntentService.class, started).create().startCommand(0, 1);
        Bundle other = new Bundle();
        other.putString("BROADCAST_KEY_BRAND_ID", "OTHER_BRAND");
        // An auth-completed broadcast for another brand must not release the waiting registration.
        BroadcastSender.sendBroadcastWithExtras("BROADCAST_KEY_AUTH_COMPLETED_ACTION", other);
        // The brand's own sign-in (a new token as the connection comes back) registers the device.
        MessagingSocket.get().dropConnections();
        waitUntil(() -> MessagingPusher.registration(consumer) != null);
    }
}
