package app.chat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The consumer's conversations as the last sync found them, by conversation id: each the
 * server's record (conversationId, state "OPEN" or "CLOSE"). Kept in memory until the message
 * database keeps them.
 */
public class ConversationStore {
    private final Map<String, JSONObject> conversations = new ConcurrentHashMap<>();

    public void update(JSONArray records) {
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            conversations.put(record.optString("conversationId"), record);
        }
    }

    public JSONObject getConversation(String conversationId) {
        return conversations.get(conversationId);
    }

    /**
     * The open conversation, or null.
     */
    public JSONObject getActiveConversation() {
        for (JSONObject conversation : conversations.values()) {
            if ("OPEN".equals(conversation.optString("state"))) {
                return conversation;
            }
        }
        return null;
    }

    public void clear() {
        conversations.clear();
    }
}
