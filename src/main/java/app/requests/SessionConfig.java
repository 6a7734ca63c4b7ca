package app.requests;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ChatController;

/**
 * Publishes a consumer's text message to a dialog: a ContentEvent with the message's own event
 * id, which the server answers with the sequence it gave the message.
 */
public class SessionConfig extends SocketRequest {
    public SessionConfig(ChatController controller, String targetId, String dialogId, String conversationId, String message, String eventId) {
        super(controller.connectionManager.getConnectionUrl(targetId), "PublishEvent", body(dialogId, conversationId, message, eventId));
    }

    /**
     * The text as the consumer wrote it, sent beside the message built from it.
     */
    public void setOriginalMessage(String originalMessage) {
        try {
            getBody().getJSONObject("event").put("originalMessage", originalMessage);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject body(String dialogId, String conversationId, String message, String eventId) {
        try {
            return new JSONObject().put("dialogId", dialogId).put("conversationId", conversationId)
                    .put("event", new JSONObject().put("type", "ContentEvent").put("eventId", eventId)
                            .put("contentType", "text/plain").put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
