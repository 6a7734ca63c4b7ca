/*
 * Holds four id lists from a conversation's consumer JSON, each copied into a string array.
 */
package participant;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The consumer's ids in a conversation and the participants (agents) that joined it.
 */
public class ConsumerInfo {
    /**
     * Each array starts empty, so a missing object or key leaves an empty array, never null.
     */
    public String[] consumerIds = new String[0];
    public String[] participantIds = new String[0];
    public String[] displayIds = new String[0];
    public String[] fallbackDisplayIds = new String[0];

    public ConsumerInfo() {
    }

    public ConsumerInfo(JSONObject json) {
        if (json != null) {
            consumerIds = strings(json.optJSONArray("consumerIds"));
            participantIds = strings(json.optJSONArray("participantIds"));
            displayIds = strings(json.optJSONArray("displayIds"));
            fallbackDisplayIds = strings(json.optJSONArray("fallbackDisplayIds"));
        }
    }

    private static String[] strings(JSONArray array) {
        String[] values = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < values.length; i++) {
            // Entries are converted with optString, so numbers and other values become their
            // string form.
            values[i] = array.optString(i);
        }
        return values;
    }
}
