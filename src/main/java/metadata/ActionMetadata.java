package metadata;

import org.json.JSONArray;

/**
 * The metadata of a tapped structured content element (or quick reply), sent to the server with
 * the consumer's ACTION on the agent's message.
 */
public class ActionMetadata {
    private final JSONArray metadata;

    public ActionMetadata(JSONArray metadata) {
        this.metadata = metadata;
    }

    public JSONArray getMetadata() {
        return metadata;
    }
}
