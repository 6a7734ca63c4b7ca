package app.requests;

import org.json.JSONObject;

import app.model.ChangeTtrTypeCallback;

/**
 * Asks the server to change how soon the consumer wants an answer in the conversation: its TTR
 * field gets the type (URGENT or NORMAL) and the value in seconds (0: the brand's value for the
 * type). The callback gets the type once changed.
 */
public class ChangeTtrTypeRequest extends TypedRequest<String, Exception> {
    private final String ttrType;

    public ChangeTtrTypeRequest(String ttrType, String conversationId, ChangeTtrTypeCallback callback, int value) {
        super(socketOfConversation(conversationId), "UpdateConversationField", json("conversationId", conversationId,
                "conversationField", json("field", "TTRField", "ttrType", ttrType, "value", value)));
        this.ttrType = ttrType;
        setCallback(callback);
    }

    @Override
    protected String answerOf(int code, JSONObject answer) {
        return ttrType;
    }
}
