/*
 * Robolectric tests that use ConversationActivity as the consumer would, while the agent and the
 * brand act through MessagingSocket or through notifications passed straight into the controller.
 * Before each test, the app starts, a consumer signs in, a conversation is opened and synced, and
 * the screen is built from the intent that MainActivity asked Android to start; after each test,
 * the SDK state is reset. The helpers type and send text, read each row's text by adapter
 * position, fake agent events, and find the consumer's last ACTION status in MessagingSocket's
 * event log. Checks are made on the rows' text and views, and on dialogs, the clipboard and
 * broadcasts, after waitUntil polling.
 */
package com.dalribex.wrapper;

import static com.dalribex.wrapper.Conversations.BRAND;
import static com.dalribex.wrapper.Conversations.controller;
import static com.dalribex.wrapper.Conversations.signIn;
import static com.dalribex.wrapper.Conversations.start;
import static com.dalribex.wrapper.Conversations.showConversation;
import static com.dalribex.wrapper.Conversations.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalribex.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.R;
import app.chat.viewholder.AgentBubble;
import app.chat.viewholder.BaseConsumerViewHolder;
import app.ui.ConversationActivity;
import messaging.list.MessagesAsListAdapter;
import modules.ServerUrls;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.MessagingSocket;
import viewholder.MessageViewHolder;

/**
 * The conversation screen that the hand-over opens, used as the consumer uses it, with the agent
 * and the brand acting through the stand-in messaging platform.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreenTest {
    /**
     * Kept so a test can drive the screen's lifecycle (pause, stop, destroy) as well as find its
     * views.
     */
    private ActivityController<ConversationActivity> screen;
    private RecyclerView list;
    private String consumer;

    @Before
    public void openConversation() throws Exception {
        MainActivity activity = start();
        consumer = signIn(activity);
        Conversations.openConversation(consumer);
        screen = showConversation(activity);
        // The message list every helper reads; positions are adapter positions, with the welcome
        // message at 0.
        list = screen.get().findViewById(R.id.lpui_message_list);
    }

    @After
    public void resetSdk() {
        Conversations.resetSdk();
    }

    /**
     * Types the text into the input field and clicks send, as the consumer would.
     */
    private void send(String text) {
        ((TextView) screen.get().findViewById(R.id.lpui_enter_message_text)).setText(text);
        screen.get().findViewById(R.id.lpui_enter_message_send).performClick();
    }

    /**
     * The brand's welcome message, which the tests expect as the first row of the conversation.
     */
    private static final String WELCOME = "Welcome! How can we help you today?";

    /**
     * findViewHolderForAdapterPosition returns null for positions that are not laid out, so
     * callers must allow for null.
     */
    private MessageViewHolder row(int position) {
        return (MessageViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private List<String> rows() {
        // Has one entry per adapter item, with null for rows that are not laid out; a size check
        // therefore counts items, not visible rows.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(row(i) == null ? null : row(i).getMessageText());
        }
        return texts;
    }

    /** The agent's rich content (a card, or quick replies) comes over the socket as the server sends it; its sequence. */
    private int agentSendsRichContent(JSONObject content, JSONObject quickReplies) throws Exception {
        // The card goes under "content"; quick replies are added only when given, so a card can be
        // sent without them.
        JSONObject payload = new JSONObject().put("type", "RichContentEvent").put("content", content);
        if (quickReplies != null) {
            payload.put("quickReplies", quickReplies);
        }
        return agentSends(payload);
    }

    /** An event of the agent's, with the payload, comes over the socket as the server sends it; its sequence. */
    private int agentSends(JSONObject payload) throws Exception {
        // Builds the event from the consumer's last recorded event: the dialog id and sender id
        // are reused, and the sequence number and the id suffix are the event count. With 5
        // recorded events, for example, the new event is "rc-5" with sequence 5. At least one
        // event must exist, or get(-1) throws.
        List<JSONObject> events = MessagingSocket.get().events(consumer);
        JSONObject last = events.get(events.size() - 1);
        // The ASSIGNED_AGENT role makes the controller treat the event as the agent's, not the
        // consumer's.
        JSONObject event = new JSONObject().put("eventId", "rc-" + events.size()).put("dialogId", last.getString("dialogId"))
                .put("sequenceNumber", events.size()).put("timestamp", System.currentTimeMillis())
                .put("senderId", last.getString("senderId")).put("sender", new JSONObject().put("role", "ASSIGNED_AGENT"))
                .put("payload", payload);
        // The notification goes straight into the controller's onNotification, as if the server
        // had pushed it, without passing through the socket.
        controller().onNotification(BRAND, new JSONObject().put("type", "MessagingEventNotification")
                .put("body", new JSONObject().put("dialogId", last.getString("dialogId")).put("changes", new JSONArray().put(event))));
        // The same number as the sequence, so a caller can later match it against the sequence a
        // quick-reply action refers to.
        return events.size();
    }

    /** The last ACTION status (a tapped element's metadata) that the consumer published. */
    private JSONObject lastAction() {
        // Scans every recorded event and keeps the last one whose payload status is "ACTION";
        // returns null if there is none. optString gives "" when there is no status, but an event
        // without a payload throws, and that is rethrown unchecked.
        JSONObject action = null;
        try {
            for (JSONObject event : MessagingSocket.get().events(consumer)) {
                if ("ACTION".equals(event.getJSONObject("payload").optString("status"))) {
                    action = event.getJSONObject("payload");
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return action;
    }

    /**
     * True when every stored brand-target message is SENT or READ, apart from BRAND-type messages
     * such as the welcome, whose state is not checked.
     */
    private static boolean settled() {
        for (app.chat.MessageRow row : controller().messages.queryMessagesAsync(app.chat.MessageStore.MessageQueryType.TargetId,
                BRAND, -1, -1, -1).getData()) {
            app.chat.ChatMessage.MessageState state = row.getMessage().getMessageState();
            if (row.getMessage().getMessageType() != app.chat.ChatMessage.MessageType.BRAND && state != app.chat.ChatMessage.MessageState.SENT && state != app.chat.ChatMessage.MessageState.READ) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void messagesShowInOrderInTheirBubblesUnderTheirDayAndNewOnesArriveAtTheBottom() throws Exception {
        // The consumer sends first and the agent answers; the order of the rows must follow.
        send("Hi");
        MessagingSocket.get().agentSays(consumer, "Hello, how can I help?");
        // The brand's welcome message, stored when the conversation was first shown, comes first.
        waitUntil(() -> rows().equals(List.of(WELCOME, "Hi", "Hello, how can I help?")));
        // The consumer's and the agent's messages use different view holder types.
        assertTrue(row(1) instanceof BaseConsumerViewHolder);
        assertTrue(row(2) instanceof AgentBubble);
        // The consumer's bubble must reach the "Sent" state before its timestamp and the other
        // checks are reliable.
        waitUntil(() -> ((TextView) row(1).itemView.findViewById(R.id.lpui_message_state_text)).getText().toString().equals("Sent"));
        // The brand's, the consumer's and the agent's bubbles show their time, which the agent's reads out.
        for (int i = 0; i < 3; i++) {
            String time = ((TextView) row(i).itemView.findViewById(R.id.lpui_message_timestamp)).getText().toString();
            // Each timestamp must be exactly two digits, a colon and two digits.
            assertTrue(time, time.matches("\\d\\d:\\d\\d"));
        }
        // The agent bubble's content description ends with "received " followed by the same text
        // its timestamp shows.
        assertTrue(row(2).itemView.getContentDescription().toString().endsWith("received "
                + ((TextView) row(2).itemView.findViewById(R.id.lpui_message_timestamp)).getText()));

        // Both are today's: one date header over them.
        MessagesAsListAdapter adapter = (MessagesAsListAdapter) list.getAdapter();
        // The two messages have the same item id, which is what groups them under one header.
        assertEquals(adapter.getItemId(1), adapter.getItemId(2));
        // The header holder is built and bound by hand for position 1, because it is not found as
        // a row in the list.
        MessageViewHolder header = adapter.createHeaderHolder(list);
        adapter.bindHeaderHolder(header, 1);
        // Under Robolectric the framework's "is today" test does not see the clock's day, so the
        // header shows the date instead of "Today".
        String day = new java.text.SimpleDateFormat("MMM d, yyyy").format(new java.util.Date());
        // Either form of the day is accepted, so the test passes whichever the framework decides.
        assertTrue(List.of("Today", day).contains(header.getMessageText()));

        MessagingSocket.get().agentSays(consumer, "Anything else?");
        waitUntil(() -> rows().size() == 4 && "Anything else?".equals(rows().get(3)));
        // Last visible position 3 shows the list scrolled down to the newest message.
        assertEquals(3, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());

        // Each card number is masked to its own length, and the notice says so under it.
        send("Cards 5500000000000004 and 4222222222222");
        // The 16-digit number becomes 16 asterisks and the 13-digit one 13, so each mask keeps its
        // length; the masking notice is the row right after the message.
        waitUntil(() -> rows().size() == 6 && rows().subList(4, 6).equals(List.of("Cards **************** and *************",
                "Sensitive data was masked.")));
    }

    @Test
    public void aLongPressSelectsAndCopyTakesTheSelectedTextsJoined() throws Exception {
        send("Hi");
        MessagingSocket.get().agentSays(consumer, "Hello, how can I help?");
        // Both settled: the text sent, the agent's read.
        waitUntil(() -> rows().size() == 3 && rows().get(2) != null && settled());

        // The long press starts selection on the consumer's row, and a plain click then adds the
        // agent's row. The looper is idled after each so the selection state updates.
        row(1).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(1).itemView.isSelected() && row(2).itemView.isSelected());
        // The copy item is looked up through the window's decor view, where the selection mode's
        // menu is found.
        View copy = screen.get().getWindow().getDecorView().findViewById(R.id.action_mode_menu_copy);
        copy.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ClipboardManager clipboard = (ClipboardManager) screen.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // The selected texts are joined with a newline in list order.
        assertEquals("Hi\nHello, how can I help?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying ends the selection, so neither row stays selected.
        assertFalse(row(1).itemView.isSelected() || row(2).itemView.isSelected());
    }

    @Test
    public void aCardsButtonSendsItsMetadataAndItsTextAndAQuickReplyChipSendsTheReply() throws Exception {
        MessagingSocket.get().agentSays(consumer, "Have a look");
        // The card comes after it: the list shows rows in the order they arrive.
        waitUntil(() -> rows().contains("Have a look"));
        // A vertical card with a text element and a "Buy" button; the button carries ExternalId
        // metadata and a publishText action, and one "Blue?" quick reply comes with the card.
        agentSendsRichContent(new JSONObject("{type: 'vertical', elements: [{type: 'text', text: 'Red shirt'},"
                        + "{type: 'button', title: 'Buy', metadata: [{type: 'ExternalId', id: 'shirt-1'}],"
                        + " actions: [{type: 'publishText', text: 'I will take it'}]}]}"),
                new JSONObject("{type: 'quickReplies', itemsPerRow: 8, replies: [{type: 'button', title: 'Blue?',"
                        + " metadata: [{id: 'blue'}], actions: [{type: 'publishText', text: 'Blue?'}]}]}"));
        // Four items: the welcome, "Have a look", the card and the quick-replies row.
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        // Scrolled so that the card and the replies row are laid out and row() does not return
        // null for them.
        list.scrollToPosition(3);
        waitUntil(() -> row(2) != null && row(3) != null);

        ViewGroup card = row(2).itemView.findViewById(R.id.lpui_structured_content_container);
        // The button is found as the third child of the card's first child; the test relies on
        // that layout order.
        Button buy = (Button) ((ViewGroup) card.getChildAt(0)).getChildAt(2);
        assertEquals("Buy", buy.getText().toString());
        // The click should both publish the action's text as a message and send an ACTION status
        // carrying the button's metadata.
        buy.performClick();
        waitUntil(() -> rows().contains("I will take it"));
        assertEquals("shirt-1", lastAction().getJSONArray("metadata").getJSONObject(0).getString("id"));

        // The consumer answered: the quick replies went; the agent's next ones come as the last row.
        assertEquals(4, list.getAdapter().getItemCount());
        int asked = agentSendsRichContent(new JSONObject("{type: 'vertical', elements: [{type: 'text', text: 'Which colour?'}]}"),
                new JSONObject("{type: 'quickReplies', itemsPerRow: 8, replies: [{type: 'button', title: 'Blue',"
                        + " metadata: [{id: 'blue'}], actions: [{type: 'publishText', text: 'Blue'}]}]}"));
        // Six items: the four before, the new card and its quick-replies row.
        waitUntil(() -> list.getAdapter().getItemCount() == 6);
        list.scrollToPosition(5);
        waitUntil(() -> row(5) != null);
        // The chips are reached through the first child of the first child of the quick-replies
        // container.
        ViewGroup chips = (ViewGroup) ((ViewGroup) ((ViewGroup) row(5).itemView
                .findViewById(R.id.lpui_quick_replies_container)).getChildAt(0)).getChildAt(0);
        chips.getChildAt(0).performClick();
        // Waits for both the published "Blue" text and an ACTION whose JSON contains the chip's
        // "blue" metadata id.
        waitUntil(() -> rows().contains("Blue") && lastAction().toString().contains("blue"));
        // The chip's metadata goes with the sequence of the agent's message that carried the replies.
        assertEquals(asked, lastAction().getJSONArray("sequenceNumbers").getInt(0));
    }

    @Test
    public void anAgentsFileWhoseTypeTheAppDoesNotNameShowsInItsBubble() throws Exception {
        MessagingSocket.get().agentSays(consumer, "Here are the terms");
        waitUntil(() -> rows().contains("Here are the terms"));
        // A hosted/file content event for a pdf with an empty caption and preview, as the agent's
        // file message.
        agentSends(new JSONObject().put("type", "ContentEvent").put("category", "hosted/file").put("content", new JSONObject()
                .put("caption", "").put("fileName", "terms.pdf").put("fileType", "pdf").put("relativePath", "/files/terms.pdf").put("preview", "")));
        // Three items: the welcome, the agent's text and the file.
        waitUntil(() -> list.getAdapter().getItemCount() == 3 && row(2) != null);
        // The file row shows its image view, which is what the test checks for.
        assertTrue(row(2).itemView.findViewById(R.id.lpui_message_image).isShown());
    }

    @Test
    public void aClosedConversationPagedInFromHistoryShowsOnTheOpenScreen() throws Exception {
        // The brand opens, writes in and closes a conversation that the device has not seen.
        MessagingSocket.get().closeConversations(consumer);
        // The conversation is opened, written in and closed before the device syncs, so the
        // agent's message reaches the device only through history.
        MessagingSocket.get().openConversation(consumer);
        MessagingSocket.get().agentSays(consumer, "Your bet was settled");
        MessagingSocket.get().closeConversations(consumer);
        // A new open conversation gives the next sync an active one, next to which the closed one
        // is paged in.
        MessagingSocket.get().openConversation(consumer);
        // Dropping the connections forces the reconnect sync that loads the history.
        MessagingSocket.get().dropConnections();
        waitUntil(() -> rows().contains("Your bet was settled"));
    }

    @Test
    public void theInvitationsButtonOpensTheSecureFormAndOnceFilledInTheSubmissionNamesIt() throws Exception {
        // The agent sends a form invitation with the title "Verify your card"; its row holds the
        // form button.
        MessagingSocket.get().changes().agentSendsForm(consumer, "Verify your card");
        waitUntil(() -> rows().contains("Verify your card"));
        // The row is found by its text, so the test does not depend on its position.
        row(rows().indexOf("Verify your card")).itemView.findViewById(R.id.lpui_form_button).performClick();
        // Clicking the form button should show a dialog holding the form's web view.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Pages do not load under Robolectric: the test posts the form as its web view would.
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // The post is made without following redirects, so the response keeps the Location header
        // that the web view would have ended on. The URL is the one the web view last loaded,
        // after passing through ServerUrls.resolve.
        Response posted = new OkHttpClient.Builder().followRedirects(false).build().newCall(new Request.Builder()
                .url(ServerUrls.resolve(HttpUrl.get(shadowOf(page).getLastLoadedUrl())))
                .post(new FormBody.Builder().add("cardNumber", "4222222222222").build()).build()).execute();
        // Reporting the redirect target as the finished page is how the screen learns the form was
        // submitted.
        shadowOf(page).getWebViewClient().onPageFinished(page, posted.header("Location"));
        // Waits for both the submission message and the form button's label changing to
        // "Submitted".
        waitUntil(() -> rows().contains("You submitted Verify your card") && ((TextView) row(rows().indexOf("Verify your card"))
                .itemView.findViewById(R.id.lpui_form_button)).getText().toString().equals("Submitted"));
    }

    @Test
    public void clearHistoryAsksToEndAnOpenConversationFirstAndClearsAClosedOne() throws Exception {
        send("Hi");
        waitUntil(() -> rows().equals(List.of(WELCOME, "Hi")));
        // Clear history is picked from the options menu while the conversation is still open.
        screen.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.lpui_menu_clear_history));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // While a conversation is open, the screen asks for it to be ended first instead of
        // clearing.
        assertEquals("End the conversation before clearing the history.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Closed live, with no new sync whose history load could store the messages again after the clear.
        MessagingSocket.get().changes().agentResolves(consumer);
        // The agent resolves live, and the wait continues until the brand has no active
        // conversation.
        waitUntil(() -> !controller().conversations.hasActiveConversation(BRAND));
        screen.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.lpui_menu_clear_history));
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Once the conversation is closed, the screen asks for confirmation to clear instead.
        assertEquals("Clear all messages of this conversation?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, every row is gone, including the welcome message.
        waitUntil(() -> list.getAdapter().getItemCount() == 0);

        // A guest whom the server no longer knows goes on as a new guest: the screen says so.
        LocalBroadcastManager.getInstance(screen.get()).sendBroadcast(new Intent("LP_ON_USER_EXPIRED_INTENT_ACTION"));
        // The looper is idled so the screen handles the user-expired broadcast and shows its
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog guest = ShadowDialog.getLatestDialog();
        // The dialog's title is what tells the consumer they now go on as a new guest.
        assertEquals("New guest user", shadowOf(guest).getTitle().toString());
    }

    @Test
    public void closingTheScreenSendsTheConversationClosedBroadcast() {
        // Records the action of each broadcast heard, so the test can check that exactly one was
        // sent.
        List<String> heard = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(screen.get()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new android.content.IntentFilter("LP_ON_CONVERSATION_FRAGMENT_CLOSED_INTENT_ACTION"));
        // The screen is finished and then moved through pause, stop and destroy, as Android would
        // do after finish.
        screen.get().finish();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Comparing with a one-element list checks that the broadcast was sent once, and that
        // nothing else was recorded.
        assertEquals(List.of("LP_ON_CONVERSATION_FRAGMENT_CLOSED_INTENT_ACTION"), heard);
    }
}
