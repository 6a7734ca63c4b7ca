package ha;

import org.json.JSONObject;

import ga.SocketState;

/**
 * Hears what happens to the messaging socket registered under a URL.
 */
public interface SocketEventListener {
    /**
     * The server closed the socket with this code and reason.
     */
    void onDisconnected(String cause, int code);

    void onStateChanged(SocketState state);

    /**
     * The server sent a notification (a frame that answers no request), such as a dialog's new
     * messaging events.
     */
    default void onNotification(JSONObject frame) {
    }
}
