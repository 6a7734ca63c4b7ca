package app.messaging;

import android.text.TextUtils;

import app.chat.ConversationDialog;
import app.core.ChatController;

/**
 * Adds the agents of the stored dialogs to the user store; their profiles load later.
 */
public class AgentSyncOperation extends MessagingOperation {
    private final ChatController controller;

    public AgentSyncOperation(ChatController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        for (ConversationDialog dialog : controller.dialogs.getDialogs()) {
            String agentId = dialog.getAssignedAgentId();
            if (!TextUtils.isEmpty(agentId)) {
                controller.users.addUser(agentId);
            }
        }
        callback.onTaskSuccess();
    }
}
