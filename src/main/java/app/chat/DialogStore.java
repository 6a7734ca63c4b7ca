package app.chat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dialogs of the consumer's conversations, by dialog id: each the server's record (dialogId,
 * conversationId, state "OPEN" or "CLOSE", agentId). Kept in memory until the message database
 * keeps them.
 */
public class DialogStore {
    private final Map<String, JSONObject> dialogs = new ConcurrentHashMap<>();

    public void update(JSONArray records) {
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            dialogs.put(record.optString("dialogId"), record);
        }
    }

    /**
     * The open dialog, or null.
     */
    public JSONObject getActiveDialog() {
        for (JSONObject dialog : dialogs.values()) {
            if ("OPEN".equals(dialog.optString("state"))) {
                return dialog;
            }
        }
        return null;
    }

    public Iterable<JSONObject> getDialogs() {
        return dialogs.values();
    }

    /**
     * Marks the conversation's dialogs closed.
     */
    public void closeDialogs(String conversationId) {
        for (JSONObject dialog : dialogs.values()) {
            if (conversationId.equals(dialog.optString("conversationId"))) {
                try {
                    dialog.put("state", "CLOSE");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public void clear() {
        dialogs.clear();
    }
}
