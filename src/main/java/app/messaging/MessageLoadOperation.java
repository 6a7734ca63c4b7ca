/*
 * execute checks the brand's connection and then queries the open dialog. The operation's callback
 * hears success as soon as that query completes, or at once when there is no open dialog, and only
 * then does the history load start. History errors are only logged and never reach the callback.
 * History records are handled one at a time: each message request's completion, whether success or
 * error, starts the next record, so the requests run in sequence until the iterator is empty.
 */
package app.messaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import app.chat.BrandConnection;
import app.chat.ConversationData;
import app.chat.ConversationDialog;
import app.command.QueryMessagesCommand;
import app.core.ChatController;
import app.core.OperationType;
import app.messaging.request.ConversationHistoryRequest;
import app.messaging.request.MessageHistoryRequest;
import app.resources2.ResponseCallback;
import logging.Logger;
import participant.ConversationHistoryRecord;

/**
 * Loads the messages: the open dialog's, whose events the server sends from the start once
 * subscribed to (QueryMessagesCommand), the first of them completing the load; then, without
 * holding the sync, those of the closed conversations from the history service (their
 * conversations and dialogs are stored first). The open dialog's messages come over the socket,
 * so the load fails when the socket has closed meanwhile.
 */
public class MessageLoadOperation extends MessagingOperation {
    private static final String TAG = "MessageLoadOperation";

    private final ChatController controller;

    public MessageLoadOperation(ChatController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        BrandConnection connection = controller.connectionManager.getBrandConnection(brandId);
        // A brand whose connection was never added is treated the same as one whose socket has
        // closed.
        if (connection == null || !connection.isConnected()) {
            callback.onTaskError(OperationType.MESSAGE_LOAD, new IOException("The socket closed"));
            return;
        }
        queryOpenDialog();
    }

    private void loadHistory() {
        new ConversationHistoryRequest(controller, brandId, 0, System.currentTimeMillis(), 0,
                new ResponseCallback<ArrayList<ConversationHistoryRecord>, Exception>() {
                    @Override
                    public void onSuccess(ArrayList<ConversationHistoryRecord> records) {
                        loadHistory(records.iterator());
                    }

                    @Override
                    public void onError(Exception error) {
                        // The operation has already reported success by now, so a history failure
                        // is only logged.
                        Logger.warn(TAG, "No conversation history: " + error.getMessage());
                    }
                }).execute();
    }

    /**
     * Each call handles one record; the next call is made from the message request's listener
     * rather than from a loop.
     */
    private void loadHistory(final Iterator<ConversationHistoryRecord> records) {
        if (!records.hasNext()) {
            return;
        }
        ConversationHistoryRecord record = records.next();
        ConversationData data = new ConversationData(record, brandId);
        controller.conversations.updateConversation(data, true).getData();
        // Without dialogs, the conversation id stands in as the dialog id. For a record with
        // dialogs [d1, d2], both dialogs are stored but messages are asked for d1 only.
        String dialogId = record.conversationId;
        if (record.dialogs != null && record.dialogs.length > 0) {
            controller.dialogs.update(data, record.dialogs);
            dialogId = record.dialogs[0].dialogId;
        }
        MessageHistoryRequest request = new MessageHistoryRequest(controller, brandId, record.conversationId,
                dialogId, dialogId, true);
        request.setListener(new OperationCallback() {
            @Override
            public void onTaskSuccess() {
                loadHistory(records);
            }

            @Override
            public void onTaskError(OperationType reason, Throwable throwable) {
                Logger.warn(TAG, "No messages from history: " + throwable.getMessage());
                // Moving on after an error too means one failing conversation does not stop the
                // rest of the history.
                loadHistory(records);
            }
        });
        request.execute();
    }

    private void queryOpenDialog() {
        ConversationDialog dialog = controller.dialogs.getActiveDialog();
        if (dialog == null) {
            // Success is reported before the history starts, so the sync is not held by the
            // history load.
            callback.onTaskSuccess();
            loadHistory();
            return;
        }
        QueryMessagesCommand query = new QueryMessagesCommand(controller, brandId, dialog.getConversationId(),
                dialog.getDialogId(), dialog.getDialogId(), -1, false);
        query.setListener(new OperationCallback() {
            @Override
            public void onTaskSuccess() {
                // The callback is told before loadHistory is called; the history load only begins
                // after this success.
                callback.onTaskSuccess();
                loadHistory();
            }

            @Override
            public void onTaskError(OperationType reason, Throwable throwable) {
                // On error no history is loaded at all.
                callback.onTaskError(reason, throwable);
            }
        });
        query.execute();
    }
}
