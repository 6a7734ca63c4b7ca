/*
 * Turns one conversation JSON object into its id and an Info holder: consumer, TTR, optional
 * effective TTR, close reason, timestamps and dialogs, each dialog parsed by DialogInfo. Absent
 * fields get defaults rather than failing, except a close reason whose name is not a CloseReason
 * constant.
 */
package participant;

import org.json.JSONArray;
import org.json.JSONObject;

import model.CloseReason;
import model.Csat;

/**
 * A conversation as the messaging socket reports it: {conversationId, state, consumer, ttr:
 * {type, value}, effectiveTtr, closeReason, startTimestamp, endTimestamp, updatedTimestamp,
 * dialogs}.
 */
public class ConversationResponse {
    public static class Ttr {
        public String type;
        public long value;

        Ttr(JSONObject json) {
            type = json.optString("type", "NORMAL");
            value = json.optLong("value");
        }
    }

    public static class Info {
        public ConsumerInfo consumer;
        public Ttr ttr;
        public Ttr effectiveTtr;
        public Csat csat;
        public CloseReason closeReason;
        public long startTimestamp;
        public long endTimestamp;
        public long updatedTimestamp;
        public DialogInfo[] dialogs;
    }

    public final String conversationId;
    public final Info info = new Info();

    public ConversationResponse(JSONObject json) {
        conversationId = json.optString("conversationId");
        info.consumer = new ConsumerInfo(json.optJSONObject("consumer"));
        // An absent ttr is parsed from an empty object, so it still exists with type NORMAL and
        // value 0; effectiveTtr instead stays null.
        info.ttr = new Ttr(json.optJSONObject("ttr") == null ? new JSONObject() : json.optJSONObject("ttr"));
        info.effectiveTtr = json.optJSONObject("effectiveTtr") == null ? null : new Ttr(json.optJSONObject("effectiveTtr"));
        // isNull is true for an absent key as well as a JSON null; any other string goes through
        // valueOf, which throws IllegalArgumentException for an unknown name.
        info.closeReason = json.isNull("closeReason") ? null : CloseReason.valueOf(json.optString("closeReason"));
        info.startTimestamp = json.optLong("startTimestamp");
        info.endTimestamp = json.optLong("endTimestamp", -1);
        info.updatedTimestamp = json.optLong("updatedTimestamp");
        JSONArray dialogs = json.optJSONArray("dialogs");
        // Without a dialogs array the field stays null; an empty array gives a zero-length one.
        if (dialogs != null) {
            info.dialogs = new DialogInfo[dialogs.length()];
            for (int i = 0; i < dialogs.length(); i++) {
                info.dialogs[i] = new DialogInfo(dialogs.optJSONObject(i));
            }
        }
    }
}
