package app.messaging.request;

/**
 * Receives either the resolved domain, IdP URL and account id, or an error message.
 */
public interface RequestCallback {
    void onResult(String domain, String idpUrl, String accountId);

    void onError(String message);
}
