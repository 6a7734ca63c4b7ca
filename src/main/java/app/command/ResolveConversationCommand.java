/*
 * Resolves the active conversation for an id in one of two ways, chosen by closeAllDialogs. By
 * default it posts a ResolveConversationRequest carrying the dialog id, the active conversation's
 * id and the callback on the EventBus. With closeAllDialogs set, it closes the conversation
 * locally instead: it writes a consumer-closed copy with an end time through the store, gathers
 * the conversation's dialogs just before that database task runs, and afterwards marks each
 * still-open dialog closed. setCallback and setCloseAllDialogs only take effect if called before
 * execute; with no active conversation, only a warning is logged.
 */
package app.command;

import java.util.ArrayList;

import app.chat.Conversation;
import app.chat.ConversationData;
import app.chat.ConversationStore;
import app.chat.ConversationDialog;
import app.resources2.Command;
import app.resources2.ResponseCallback;

import database.DatabaseCommand;

import logging.Logger;

import chat.ChatManager;

import app.events.EventBus;

import model.CloseReason;

import app.requests.ResolveConversationRequest;

public class ResolveConversationCommand implements Command {
    private static final String TAG = ResolveConversationCommand.class.getSimpleName();

    private final ConversationStore store;
    private String dialogId;
    private String conversationId;
    private ResponseCallback<String, Throwable> callback;

    private boolean closeAllDialogs = false;

    public ResolveConversationCommand(final ConversationStore store, final String conversationId, final String dialogId) {
        this.store = store;
        this.dialogId = dialogId;
        this.conversationId = conversationId;
    }

    public void setCallback(final ResponseCallback<String, Throwable> callback) {
        this.callback = callback;
    }

    public void setCloseAllDialogs(final boolean closeAllDialogs) {
        this.closeAllDialogs = closeAllDialogs;
    }

    @Override
    public void execute() {
        if (!store.hasActiveConversation(conversationId)) {
            Logger.warn(TAG, "No open conversation found. aborting resolve conversation command");
        } else {
            final Conversation activeConversation = store.getActiveConversation(conversationId);

            if (closeAllDialogs) {
                // close the conversation locally and mark its open dialogs as closed
                final ConversationData data = new ConversationData(conversationId, activeConversation);
                // The close is attributed to the consumer and stamped with the current wall-clock
                // time in milliseconds.
                data.closeReason = CloseReason.CONSUMER;
                data.endTimestamp = System.currentTimeMillis();
                // Filled inside the before task and read again in the worker callback, so both
                // anonymous classes share this one list.
                final ArrayList<ConversationDialog> dialogList = new ArrayList<>();
                store.updateConversation(data, false).setBeforeTask(new Runnable() {
                    @Override
                    public void run() {
                        // Runs synchronously on the background task's thread.
                        dialogList.addAll(ChatManager.getInstance().getController().dialogs.getDialogsByConversationId(data.conversationId).getData());
                        // The conversation data gets the same list instance that onResult later
                        // walks.
                        data.setDialogs(dialogList);
                    }
                }).setWorkerCallback(new DatabaseCommand.Callback<Conversation>() {
                    @Override
                    public void onResult(final Conversation result) {
                        // A null result skips the dialog updates, yet the callback below still
                        // reports success with an empty string.
                        if (result != null) {
                            for (final ConversationDialog dialog : dialogList) {
                                // Dialogs that are already closed are left as they are; only open
                                // ones get a closed record built from data.
                                if (!dialog.isOpen()) {
                                    continue;
                                }

                                final ConversationDialog closedDialog = ChatManager.getInstance().getController().dialogs.updateClosedDialog(data, dialog, false).getData();
                                Logger.debug(ResolveConversationCommand.TAG, "Updating closed dialog. " + closedDialog.getDialogId());
                            }
                        }

                        if (callback != null) {
                            callback.onSuccess("");
                        }

                    }
                }).execute();

            } else {
                // In this branch the command's own conversationId is used only to find the active
                // conversation; the request carries the id that the conversation itself reports.
                final ResolveConversationRequest request = new ResolveConversationRequest(dialogId,
                        activeConversation.getConversationId());
                request.setCallback(callback);
                EventBus.getInstance().post(request);
            }
        }
    }
}
