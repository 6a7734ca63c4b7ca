package app.requests;

import org.json.JSONObject;

import chat.ChatManager;

/**
 * Asks the server, over the brand's socket, to close the dialog with the caption shown for it;
 * the callback gets the answer's status code.
 */
public class ResolveDialogRequest extends TypedRequest<Integer, Exception> {
    public ResolveDialogRequest(String targetId, String dialogId, String conversationId, String closedCaption) {
        super(ChatManager.getInstance().getController().connectionManager.getConnectionUrl(targetId), "UpdateDialogField",
                json("conversationId", conversationId, "dialogId", dialogId, "state", "CLOSE", "closedCaption", closedCaption));
    }

    @Override
    protected Integer answerOf(int code, JSONObject answer) {
        return code;
    }
}
