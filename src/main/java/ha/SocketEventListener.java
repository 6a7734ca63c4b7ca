package ha;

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
}
