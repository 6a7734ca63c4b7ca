package app.messaging;

import org.json.JSONObject;

import app.core.ChatController;

/**
 * Subscribes to the open dialog's messaging events, so the server sends its messages. They are
 * asked for from the start until the message store keeps the last sequence it has.
 */
public class MessageLoadOperation extends MessagingOperation {
    private final ChatController session;

    public MessageLoadOperation(ChatController session) {
        this.session = session;
    }

    @Override
    public void execute() {
        JSONObject dialog = session.dialogs.getActiveDialog();
        if (dialog != null) {
            session.subscriptions.subscribe(session, conversationId, dialog.optString("conversationId"),
                    dialog.optString("dialogId"), -1, false);
        }
        callback.onTaskSuccess();
    }
}
