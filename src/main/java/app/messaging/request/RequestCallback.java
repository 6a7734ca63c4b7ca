package app.messaging.request;

/**
 * Receives either the expiry time, event id and reason of a send that went unanswered, or its
 * event id.
 */
public interface RequestCallback {
    void onResult(String serverTime, String eventId, String reason);

    void onError(String eventId);
}
