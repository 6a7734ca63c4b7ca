package app.messaging.request;

/**
 * Told of a send that went unanswered: first its expiry time, event id and reason, then its
 * event id.
 */
public interface RequestCallback {
    void onResult(String serverTime, String eventId, String reason);

    void onError(String eventId);
}
