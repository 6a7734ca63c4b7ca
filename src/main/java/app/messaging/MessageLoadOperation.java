package app.messaging;

import java.io.IOException;

import app.chat.BrandConnection;
import app.chat.Dialog2;
import app.core.ChatController;
import app.core.OperationType;

/**
 * Subscribes to the open dialog's messaging events, so the server sends its messages. They are
 * asked for from the start until the message store keeps the last sequence it has. The messages
 * come over the socket, so the load fails when the socket has closed meanwhile.
 */
public class MessageLoadOperation extends MessagingOperation {
    private final ChatController session;

    public MessageLoadOperation(ChatController session) {
        this.session = session;
    }

    @Override
    public void execute() {
        BrandConnection connection = session.connectionManager.getBrandConnection(conversationId);
        if (connection == null || !connection.isConnected()) {
            callback.onTaskError(OperationType.MESSAGE_LOAD, new IOException("The socket closed"));
            return;
        }
        Dialog2 dialog = session.dialogs.getActiveDialog();
        if (dialog != null) {
            session.subscriptions.subscribe(session, conversationId, dialog.getConversationId(),
                    dialog.getDialogId(), -1, false);
        }
        callback.onTaskSuccess();
    }
}
