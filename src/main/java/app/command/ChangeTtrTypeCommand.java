/*
 * Asks for a change of a conversation's ttr type by posting a ChangeTtrTypeRequest on the shared
 * EventBus. It does this only when the store reports an active conversation for the given id;
 * otherwise it just logs a warning.
 */
package app.command;

import app.chat.ConversationStore;
import app.resources2.Command;

import logging.Logger;

import app.events.EventBus;

import app.model.ChangeTtrTypeCallback;

import app.requests.ChangeTtrTypeRequest;

public class ChangeTtrTypeCommand implements Command {
    private static final String TAG = ChangeTtrTypeCommand.class.getSimpleName();

    private final ConversationStore store;
    private String conversationId;
    private String ttrType;
    private ChangeTtrTypeCallback callback;

    public ChangeTtrTypeCommand(final ConversationStore store, final String conversationId, final String ttrType, final ChangeTtrTypeCallback callback) {
        this.store = store;
        this.conversationId = conversationId;
        this.ttrType = ttrType;
        this.callback = callback;
    }

    @Override
    public void execute() {
        if (false == store.hasActiveConversation(conversationId)) {
            Logger.warn(TAG, "No open conversation found. aborting changing ttr type command");
        } else {
            // The request carries the id read back from the stored active conversation, not the id
            // passed to the constructor.
            final String currentConversationId = store.getActiveConversation(conversationId).getConversationId();

            // The callback is only passed along inside the request; this command never calls it
            // itself.
            final ChangeTtrTypeRequest request = new ChangeTtrTypeRequest(ttrType, currentConversationId, callback, 0);
            EventBus.getInstance().post(request);
        }
    }
}
