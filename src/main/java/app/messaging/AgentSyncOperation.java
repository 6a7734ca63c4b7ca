package app.messaging;

import org.json.JSONObject;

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
        for (JSONObject dialog : session.dialogs.getDialogs()) {
            String agentId = dialog.optString("agentId");
            if (!agentId.isEmpty()) {
                session.users.addUser(agentId);
            }
        }
        callback.onTaskSuccess();
    }
}
