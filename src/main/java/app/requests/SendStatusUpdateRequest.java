package app.requests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import app.model.MessageEventStatus;
import participant.Participant;

/**
 * Publishes the consumer's status (accepted, read ...) of a dialog's messages, by their
 * sequences: an AcceptStatusEvent.
 */
public class SendStatusUpdateRequest extends SocketRequest {
    public SendStatusUpdateRequest(String socketUrl, String dialogId, String conversationId, MessageEventStatus status, List<Integer> sequences) {
        super(socketUrl, "PublishEvent", body(dialogId, conversationId, status, sequences));
    }

    /**
     * The status is published on behalf of this participant, when one is given.
     */
    public void setParticipant(Participant participant) {
        if (participant != null) {
            try {
                getBody().put("participantId", participant.getUserId());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * An ACTION status carries the metadata of the element the consumer tapped.
     */
    public void setMetadata(JSONArray metadata) {
        try {
            getBody().getJSONObject("event").put("metadata", metadata);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject body(String dialogId, String conversationId, MessageEventStatus status, List<Integer> sequences) {
        try {
            return new JSONObject().put("dialogId", dialogId).put("conversationId", conversationId)
                    .put("event", new JSONObject().put("type", "AcceptStatusEvent").put("status", status.name())
                            .put("sequenceList", new JSONArray(sequences)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
