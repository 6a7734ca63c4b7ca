/*
 * Closes the store's active dialog when its id matches the requested one, by posting a
 * ResolveDialogRequest with the reason "Closed by Consumer". withCallback returns the command for
 * chaining. When a request has already been posted, it also sets the callback on that pending
 * request, so a callback attached after execute still reaches the request.
 */
package app.command;

import app.chat.ConversationDialog;
import app.chat.DialogStore;
import app.resources2.Command;
import app.resources2.ResponseCallback;

import logging.Logger;

import app.events.EventBus;

import app.requests.ResolveDialogRequest;

public class ResolveDialogCommand implements Command {
    private static final String TAG = ResolveDialogCommand.class.getSimpleName();

    private final DialogStore dialogStore;
    private ResponseCallback<Integer, Exception> callback;
    private String dialogId;
    private String conversationId;

    private ResolveDialogRequest pendingRequest;

    public ResolveDialogCommand(final DialogStore dialogStore, final String dialogId, final String conversationId) {
        this.dialogStore = dialogStore;
        this.conversationId = conversationId;
        this.dialogId = dialogId;
    }

    public ResolveDialogCommand withCallback(final ResponseCallback<Integer, Exception> callback) {
        this.callback = callback;

        if (pendingRequest != null) {
            pendingRequest.setCallback(callback);
        }

        return this;
    }

    @Override
    public void execute() {
        final ConversationDialog dialog = dialogStore.getActiveDialog();
        if (dialog != null) {
            final String expectedDialogId = dialog.getDialogId();
            // The match ignores case, so "ABC" and "abc" name the same dialog; a mismatch, or no
            // active dialog at all, only logs an error and never touches the callback.
            if (expectedDialogId.equalsIgnoreCase(dialogId)) {
                pendingRequest = new ResolveDialogRequest(conversationId, expectedDialogId,
                        dialog.getConversationId(), "Closed by Consumer");
                pendingRequest.setCallback(callback);
                EventBus.getInstance().post(pendingRequest);
            } else {
                Logger.error(TAG, "The dialog with this ID (" + dialogId + ") is not an active dialog");
            }
        } else {
            Logger.error(TAG, "No open dialog found. Aborting resolve conversation command.");
        }
    }
}
