/*
 * Loads a conversation's stored messages from the history service, feeds them into
 * controller.messages one dialog at a time, and reports one combined outcome. execute builds the
 * search URL and queues an authorized GET. A parsed response goes to processFetchedMessages, which
 * starts one addMessages call per dialog bucket, and each call owns a ResultCollector slot. The
 * collected slot results then choose notifySuccess or notifyFailure. Both clear the conversation's
 * query state before calling the listener.
 */
package app.messaging.request;

import android.net.Uri;
import android.text.TextUtils;

import app.chat.ConversationDialog;
import app.command.BaseCommand;
import app.common.ResultCollector;
import app.core.ChatController;
import app.core.OperationType;
import app.dispatch.Dispatcher;
import app.http.GetRequest;
import app.http.HttpRequest;
import app.messaging.OperationCallback;
import app.messaging.json.MessageParser;
import events.IncomingEvent;
import logging.Logger;
import app.resources2.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a conversation's stored messages from the history service, groups them by dialog id, and
 * adds each group through controller.messages.
 */
public class MessageHistoryRequest extends BaseCommand {
    private static final String LOG_TAG = "MessageHistoryRequest";

    public MessageHistoryRequest(ChatController controller, String brandId, String conversationId,
                                 String dialogId, String token, boolean active) {
        super(controller, brandId, conversationId, dialogId, token, active);
    }

    /**
     * Also called directly when the HTTP request fails, so the listener receives the same
     * QUERY_MESSAGES error in both cases.
     */
    private void notifyFailure() {
        clearDialogState();
        // Reading the field into a local means the null check and the call use the same reference.
        OperationCallback listener = this.listener;
        if (listener != null) {
            listener.onTaskError(OperationType.QUERY_MESSAGES, new Exception("unexpected QueryMessages"));
        }
    }

    private void notifySuccess() {
        clearDialogState();

        OperationCallback listener = this.listener;
        if (listener != null) {
            listener.onTaskSuccess();
        }
    }

    /**
     * Both helpers skip the controller call when conversationId is null or empty; clear runs on
     * completion, close runs in execute.
     */
    private void clearDialogState() {
        if (!TextUtils.isEmpty(conversationId)) {
            controller.conversations.clearQueryState(conversationId);
        }
    }
    private void closeDialogState() {
        if (!TextUtils.isEmpty(conversationId)) {
            controller.conversations.closeQueryState(conversationId);
        }
    }

    private void processFetchedMessages(ArrayList<IncomingEvent> messages) {

        HashMap<String, ArrayList<IncomingEvent>> dialogIdToMessages =
                new HashMap<String, ArrayList<IncomingEvent>>();

        // Always keep an entry for this token, even if no message belongs to it.
        dialogIdToMessages.put(token, new ArrayList<IncomingEvent>());

        for (IncomingEvent message : messages) {
            // The event itself is changed here. For example, with token "t" and messages whose
            // dialog ids are "d1", "" and "d1", the buckets become t:[], d1:[m1, m3] and
            // conversationId:[m2].
            if (TextUtils.isEmpty(message.dialogId)) {
                Logger.logFlow(LOG_TAG, "MULTI_DIALOG_FLOW",
                        "Dialog ID of message is empty after fetching from INCA");

                // Fall back to the conversation id.
                message.dialogId = conversationId;
            }

            ArrayList<IncomingEvent> list = dialogIdToMessages.get(message.dialogId);

            if (list == null) {
                list = new ArrayList<IncomingEvent>();
                dialogIdToMessages.put(message.dialogId, list);
            }

            list.add(message);
        }

        // Null results are skipped and any false makes the outcome a failure, so [true, null,
        // false] calls notifyFailure and [true, null] calls notifySuccess.
        ResultCollector<Boolean> collector = new ResultCollector<Boolean>(new ResultCollector.CollectionCallback<Boolean>() {
            @Override
            public void onCollected(ArrayList<Boolean> results) {
                boolean success = true;
                for (Boolean value : results) {
                    if (value != null) {
                        success = success && value;
                    }
                }

                if (success) {
                    notifySuccess();
                } else {
                    notifyFailure();
                }
            }
        });

        // Each bucket, including an empty token bucket, takes a slot and gets its own addMessages
        // call, so an empty list is still added and counted.
        for (String id : dialogIdToMessages.keySet()) {
            final ResultCollector.Slot slot = collector.newSlot();
            ArrayList<IncomingEvent> list = dialogIdToMessages.get(id);
            if (list.size() == 0) {
                Logger.logFlow(LOG_TAG, "MULTI_DIALOG_FLOW",
                        "Received empty messages list.");
            }
            controller.messages.addMessages(id, list, true, this.active,
                    new ResponseCallback<ConversationDialog, Exception>() {
                        @Override
                        public void onError(Exception e) {
                            slot.submit(false);
                        }

                        @Override
                        public void onSuccess(ConversationDialog result) {
                            slot.submit(true);
                        }
                    });
        }
    }

    @Override
    public void execute() {
        String incaMessagingDomain = controller.accountManager.getDomain(brandId, "msgHist");
        // With no "msgHist" domain for the brand, nothing is sent and the query state is left
        // untouched.
        if (TextUtils.isEmpty(incaMessagingDomain)) {
            return;
        }
        // The literal "search" fills the last path segment; conversationId is added afterwards
        // through appendQueryParameter, which encodes it.
        String messagingHistoryUrl = String.format("https://%s/messaging_history/api/account/%s/conversations/conversation/content/%s",
                incaMessagingDomain, brandId, "search");
        final Uri uri = Uri.parse(messagingHistoryUrl).buildUpon()
                .appendQueryParameter("conversationId", conversationId).build();
        Logger.debug(LOG_TAG, "Getting inca messages url " + uri.toString());

        HttpRequest request = new GetRequest(uri.toString());
        request.addHeader("Authorization", "Bearer " + controller.accountManager.getAccount(brandId).getToken());
        request.setTimeout(30000);
        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onError(Exception e) {
                Logger.error(LOG_TAG, "Exception " + e.getMessage());
                notifyFailure();
            }

            @Override
            public void onSuccess(String responseData) {
                Logger.debug(LOG_TAG, "onSuccess with INCA history response details " + responseData);

                if (TextUtils.isEmpty(responseData)) {
                    return;
                }

                try {

                    JSONObject jResponse = new JSONObject(responseData);
                    JSONArray jMessages = jResponse.optJSONArray("messageEventRecords");
                    MessageParser parser = new MessageParser(jMessages);
                    ArrayList<IncomingEvent> messages = parser.parse();
                    processFetchedMessages(messages);
                } catch (JSONException e) {
                    Logger.logException(LOG_TAG, e);
                }
            }
        });

        Dispatcher.execute(request);

        // This runs as soon as the request is handed to Dispatcher.execute, and does not wait for
        // the response handlers.
        closeDialogState();
    }
}
