package app.messaging;

import org.json.JSONObject;

import app.core.ChatController;
import app.core.OperationType;

/**
 * Asks the server for the consumer's conversations and keeps them in the conversation store.
 */
public class ConversationSyncOperation extends MessagingOperation {
    private final ChatController session;

    public ConversationSyncOperation(ChatController session) {
        this.session = session;
    }

    @Override
    public void execute() {
        request(session, "GetConversations", new JSONObject(), OperationType.CONVERSATION_SYNC,
                body -> session.conversations.update(body.getJSONArray("conversations")));
    }
}
