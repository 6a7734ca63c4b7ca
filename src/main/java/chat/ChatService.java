package chat;

import java.util.HashMap;
import java.util.Map;

import app.resources2.AuthInfo;
import app.resources2.ResponseCallback;

/**
 * The consumers registered per brand, and the data they upload.
 */
public final class ChatService {
    private final Map<String, AuthInfo> users = new HashMap<>();

    public synchronized void registerUser(String brand, AuthInfo authInfo) {
        users.put(brand, authInfo);
    }

    /**
     * Uploads a named value for the consumer; it needs a connection to the messaging platform,
     * which this build does not make yet, so the callback gets an error.
     */
    public void uploadData(String name, String value, String scope, AuthInfo authInfo,
                           ResponseCallback<Void, Exception> callback) {
        callback.onError(new IllegalStateException("Not connected: " + name + " was not uploaded"));
    }
}
