package app.messaging;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ChatController;
import app.core.OperationType;

/**
 * Asks the server for the dialogs of the open conversation and keeps them in the dialog store.
 * Without an open conversation there is nothing to ask.
 */
public class DialogSyncOperation extends MessagingOperation {
    private final ChatController session;

    public DialogSyncOperation(ChatController session) {
        this.session = session;
    }

    @Override
    public void execute() {
        JSONObject conversation = session.conversations.getActiveConversation();
        if (conversation == null) {
            callback.onTaskSuccess();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("conversationId", conversation.getString("conversationId"));
        } catch (JSONException e) {
            callback.onTaskError(OperationType.DIALOG_SYNC, e);
            return;
        }
        request(session, "GetDialogs", body, OperationType.DIALOG_SYNC, answer -> session.dialogs.update(answer.getJSONArray("dialogs")));
    }
}
