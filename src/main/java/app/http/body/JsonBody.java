/*
 * Wraps a JSONObject that toRequestBody serializes only when it is called, so changes made to the
 * object before sending are included; the body is sent as UTF-8 JSON.
 */
package app.http.body;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * A JSON request body.
 */
public final class JsonBody {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final JSONObject json;

    public JsonBody(JSONObject json) {
        this.json = json;
    }

    public RequestBody toRequestBody() {
        return RequestBody.create(json.toString(), JSON);
    }
}
