/*
 * Posts an OpenDialogRequest for the store's active dialog, but only when that dialog is in the
 * OPEN state. With no active dialog, or with any other state, execute does nothing. The request
 * pairs the dialogId given to the constructor with the active dialog's own dialog and conversation
 * ids.
 */
package app.command;

import app.chat.ConversationDialog;
import app.chat.DialogStore;
import app.resources2.Command;

import app.events.EventBus;

import lifecycle.LifecycleState;

import app.requests.OpenDialogRequest;

public class OpenDialogCommand implements Command {
    private final DialogStore dialogStore;
    private LifecycleState callback;
    private String conversationId;
    private String dialogId;

    public OpenDialogCommand(final DialogStore dialogStore, final String conversationId, final String dialogId, final LifecycleState callback) {
        this.dialogStore = dialogStore;
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.callback = callback;
    }

    @Override
    public void execute() {
        final ConversationDialog activeDialog = dialogStore.getActiveDialog();
        if (null == activeDialog) {
            return;
        }

        // Only OPEN leads to a request; every other state falls to the default branch, and the
        // callback is not passed on.
        switch (activeDialog.getState()) {
            case OPEN:
                EventBus.getInstance().post(
                        new OpenDialogRequest(dialogId, activeDialog.getDialogId(), activeDialog.getConversationId(), callback));
                break;
            default:
                break;
        }
    }
}
