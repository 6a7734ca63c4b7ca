/*
 * Converts a Bundle to a JSON string.
 */
package browser;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
    /**
     * The bundle's values as a JSON object.
     */
    public static String toJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                // wrap turns arrays, collections and maps into JSON types; a JSONException from
                // put is rethrown unchecked.
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return json.toString();
    }
}
