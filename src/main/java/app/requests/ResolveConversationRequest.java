package app.requests;

import org.json.JSONObject;

/**
 * Asks the server to close the conversation (its state field becomes CLOSE); the callback gets
 * the conversation's id once it is closed.
 */
public class ResolveConversationRequest extends TypedRequest<String, Throwable> {
    private final String conversationId;

    public ResolveConversationRequest(String dialogId, String conversationId) {
        super(socketOfConversation(conversationId), "UpdateConversationField", json("conversationId", conversationId,
                "conversationField", json("field", "ConversationStateField", "conversationState", "CLOSE")));
        this.conversationId = conversationId;
    }

    @Override
    protected String answerOf(int code, JSONObject answer) {
        return conversationId;
    }
}
