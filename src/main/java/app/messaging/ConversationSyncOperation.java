/*
 * Sends GetConversations over the brand's socket through the inherited request helper, which
 * reports success only after every record has been handled and reports an error if the JSON cannot
 * be read. Each record becomes a ConversationData tagged with brandId and is written into the
 * conversation store. A non-empty consumer id on a record is copied to the brand's account as its
 * original consumer id.
 */
package app.messaging;

import org.json.JSONArray;
import org.json.JSONObject;

import app.chat.ConversationData;
import app.core.ChatController;
import app.core.OperationType;
import model.ConversationState;
import participant.ConversationResponse;

/**
 * Asks the server for the consumer's conversations and keeps them in the conversation store,
 * under the brand (the target) whose socket it uses.
 */
public class ConversationSyncOperation extends MessagingOperation {
    private final ChatController controller;

    public ConversationSyncOperation(ChatController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        request(controller, "GetConversations", new JSONObject(), OperationType.CONVERSATION_SYNC,
                body -> {
                    JSONArray records = body.getJSONArray("conversations");
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        // valueOf needs the record's state text to match a ConversationState
                        // constant exactly.
                        ConversationData data = new ConversationData(ConversationState.valueOf(record.getString("state")),
                                new ConversationResponse(record), brandId);
                        controller.conversations.updateConversation(data, true).getData();
                        if (!data.consumerId.isEmpty()) {
                            // Each record with a consumer id overwrites the account's value, so
                            // when several records carry one, the last record in the array decides
                            // it.
                            controller.accountManager.getAccount(brandId).setOriginalConsumerId(data.consumerId);
                        }
                    }
                });
    }
}
