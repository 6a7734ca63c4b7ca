/*
 * Looks up the brand's active conversation, sends GetDialogs with its id and saves each returned
 * dialog; success or failure reaches the callback through the request helper. When there is no
 * active conversation, success is reported at once and no request is sent.
 */
package app.messaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.Conversation;
import app.chat.ConversationData;
import app.chat.ConversationDialog;
import app.core.ChatController;
import app.core.OperationType;
import participant.DialogInfo;

/**
 * Asks the server for the dialogs of the open conversation and keeps them in the dialog store.
 * Without an open conversation there is nothing to ask. Each dialog keeps its assigned agent.
 */
public class DialogSyncOperation extends MessagingOperation {
    private final ChatController controller;

    public DialogSyncOperation(ChatController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        // brandId must already be set through setBrandId, or the lookup is made for a null brand.
        final Conversation conversation = controller.conversations.getActiveConversation(brandId);
        if (conversation == null) {
            callback.onTaskSuccess();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("conversationId", conversation.getConversationId());
        } catch (JSONException e) {
            // A failure here fails the sync as DIALOG_SYNC before anything is sent.
            callback.onTaskError(OperationType.DIALOG_SYNC, e);
            return;
        }
        request(controller, "GetDialogs", body, OperationType.DIALOG_SYNC, answer -> {
            JSONArray records = answer.getJSONArray("dialogs");
            // One ConversationData wraps the captured conversation and is shared by every dialog
            // in the answer.
            ConversationData data = new ConversationData(brandId, conversation);
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                ConversationDialog dialog = new ConversationDialog(new DialogInfo(record), data);
                // A record without agentId leaves the agent id null, which AgentSyncOperation's
                // empty check then skips.
                dialog.setAssignedAgentId(record.optString("agentId", null));
                controller.dialogs.saveDialog(dialog);
            }
        });
    }
}
