// Stand-in for the Urban Airship push SDK, which no registry serves: a received push, with the
// member names that the app's code calls.
package com.urbanairship.push;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {
    private final Bundle bundle;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The push as JSON (the SDK answers a JsonValue). */
    public JSONObject toJsonValue() {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return json;
    }

    public Bundle getPushBundle() {
        return bundle;
    }
}
