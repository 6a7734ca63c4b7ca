/*
 * Builds one history record from JSON in its constructor, requiring only a conversation id and
 * defaulting the rest. The state and close reason are matched to enum names, and each dialog entry
 * becomes a DialogInfo.
 */
package participant;

import org.json.JSONArray;
import org.json.JSONObject;

import errors.RecordParseException;
import model.CloseReason;
import model.ConversationState;
import model.Csat;

/**
 * One conversation of the history service's records: {conversationId, state, consumer,
 * closeReason, startTimestamp, endTimestamp, dialogs}.
 */
public class ConversationHistoryRecord {
    public final String conversationId;
    public final ConsumerInfo consumer;
    public Csat csat;
    public final CloseReason closeReason;
    public final long startTimestamp;
    public final long endTimestamp;
    public DialogInfo[] dialogs;
    private final ConversationState state;

    public ConversationHistoryRecord(JSONObject json) throws RecordParseException {
        conversationId = json.optString("conversationId", null);
        // An absent id is rejected with RecordParseException before any other field is read.
        if (conversationId == null) {
            throw new RecordParseException("A history record without a conversation id: " + json);
        }
        // valueOf throws IllegalArgumentException for a state name outside ConversationState; a
        // missing state counts as CLOSE.
        state = ConversationState.valueOf(json.optString("state", "CLOSE"));
        consumer = new ConsumerInfo(json.optJSONObject("consumer"));
        closeReason = json.isNull("closeReason") ? null : CloseReason.valueOf(json.optString("closeReason"));
        startTimestamp = json.optLong("startTimestamp");
        // An absent end time becomes -1, while an absent start time becomes 0.
        endTimestamp = json.optLong("endTimestamp", -1);
        // Without a dialogs array the field stays null.
        JSONArray records = json.optJSONArray("dialogs");
        if (records != null) {
            dialogs = new DialogInfo[records.length()];
            for (int i = 0; i < records.length(); i++) {
                dialogs[i] = new DialogInfo(records.optJSONObject(i));
            }
        }
    }

    public ConversationState getState() {
        return state;
    }
}
