/*
 * Builds a SubscribeMessagingEvents socket request whose body names the conversation, the dialog
 * and the sequence number the subscription starts from.
 */
package app.requests;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes to a dialog's messaging events from a sequence number on.
 */
public class SubscriptionRequest extends SocketRequest {
    public SubscriptionRequest(String socketUrl, String conversationId, String dialogId, int fromSeq) {
        super(socketUrl, "SubscribeMessagingEvents", body(conversationId, dialogId, fromSeq));
    }

    private static JSONObject body(String conversationId, String dialogId, int fromSeq) {
        try {
            return new JSONObject().put("conversationId", conversationId).put("dialogId", dialogId).put("fromSeq", fromSeq);
        } catch (JSONException e) {
            // The keys are literals, so put does not fail here; the checked exception is rethrown
            // unchecked only to satisfy the compiler.
            throw new IllegalStateException(e);
        }
    }
}
