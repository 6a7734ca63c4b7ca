package app.messaging;

import app.chat.Conversation;
import app.chat.ConversationStore;
import app.chat.ConversationDialog;
import app.chat.DialogStore;
import app.chat.MessageStoreApi;
import app.chat.UserStore;
import model.ConversationState;

/**
 * Brings the stored dialogs up to date with the synced conversations: the dialogs of a
 * conversation that closed meanwhile are closed too.
 */
public class ConversationUpdateOperation extends MessagingOperation {
    private final ConversationStore conversations;
    private final DialogStore dialogs;

    public ConversationUpdateOperation(MessageStoreApi messages, ConversationStore conversations, DialogStore dialogs, UserStore users) {
        this.conversations = conversations;
        this.dialogs = dialogs;
    }

    @Override
    public void execute() {
        for (ConversationDialog dialog : dialogs.getDialogs()) {
            Conversation conversation = conversations.getConversation(dialog.getConversationId());
            if (conversation != null && conversation.getState() == ConversationState.CLOSE) {
                dialogs.closeDialogs(conversation.getConversationId());
            }
        }
        callback.onTaskSuccess();
    }
}
