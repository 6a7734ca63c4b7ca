package messaging.list;

import org.json.JSONArray;

/**
 * Takes the metadata of a tapped structured content element, which the message list sends to the
 * server as the consumer's action.
 */
public interface MetadataListener {
    void onMetadata(JSONArray metadata);
}
