package app.messaging;

import android.text.TextUtils;

import app.chat.ConversationDialog;
import app.core.ChatController;

/**
 * Adds the agents of the stored dialogs to the user store; their profiles load later.
 */
public class AgentSyncOperation extends MessagingOperation {
    private final ChatController session;

    public AgentSyncOperation(ChatController session) {
        this.session = session;
    }

    @Override
    public void execute() {
        for (ConversationDialog dialog : session.dialogs.getDialogs()) {
            String agentId = dialog.getAssignedAgentId();
            if (!TextUtils.isEmpty(agentId)) {
                session.users.addUser(agentId);
            }
        }
        callback.onTaskSuccess();
    }
}
