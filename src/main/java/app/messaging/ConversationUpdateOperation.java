package app.messaging;

import org.json.JSONObject;

import app.chat.ConversationStore;
import app.chat.DialogStore;
import app.chat.MessageStoreApi;
import app.chat.UserStore;

/**
 * Brings the stored dialogs up to date with the synced conversations: the dialogs of a
 * conversation that closed meanwhile are closed too. (The messages and users it is handed are
 * updated with the message store, not built yet.)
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
        for (JSONObject dialog : dialogs.getDialogs()) {
            JSONObject conversation = conversations.getConversation(dialog.optString("conversationId"));
            if (conversation != null && "CLOSE".equals(conversation.optString("state"))) {
                dialogs.closeDialogs(conversation.optString("conversationId"));
            }
        }
        callback.onTaskSuccess();
    }
}
