package nb;

import app.chat.FailureReason;

/**
 * What a brand's connection tells its owner as it connects, fails and disconnects.
 */
public interface ConnectionCallbacks {
    void onConnecting();

    void onConnected();

    void onError(FailureReason reason, String details);

    void onTokenExpired();

    void onUserExpired();

    /**
     * The socket dropped; requests waiting for the connection stay queued.
     */
    void onDisconnected();

    /**
     * The connection was closed on purpose; requests waiting for it are dropped.
     */
    void onDisconnectedAndClear();
}
