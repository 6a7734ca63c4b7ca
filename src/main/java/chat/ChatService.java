package chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.dispatch.Dispatcher;
import app.http.HttpPostRequest;
import app.http.body.JsonBody;
import app.resources2.AuthInfo;
import app.resources2.ResponseCallback;
import app.session.SessionState;
import executors.AppExecutors;

/**
 * The consumers registered per brand, and the data they upload.
 */
public final class ChatService {
    private static final String DATA_URL = "https://%s/api/account/%s/consumer/data";

    private final Map<String, AuthInfo> users = new HashMap<>();

    /**
     * Keeps the consumer's login for the brand and connects the consumer with it.
     */
    public synchronized void registerUser(String brand, AuthInfo authInfo) {
        users.put(brand, authInfo);
        ChatManager.getInstance().getController().connect(brand, authInfo);
    }

    /**
     * Uploads a named value in a scope for the consumer that authInfo identifies, to the account's
     * identity domain. The callback hears the outcome on the main thread; without the SDK session
     * that monitoring starts, it gets an error.
     */
    public void uploadData(String name, String value, String scope, AuthInfo authInfo,
                           final ResponseCallback<Void, Exception> callback) {
        final SessionState session = AppExecutors.instance.getSessionState();
        if (session == null) {
            AppExecutors.instance.post(() -> callback.onError(new IllegalStateException("No messaging session")));
            return;
        }
        final JSONObject body = new JSONObject();
        try {
            body.put("name", name).put("value", value).put("scope", scope)
                    .put("authType", authInfo.getAuthType().name()).put("authKey", authInfo.getAuthKey());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        session.loadDomains(new ResponseCallback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                HttpPostRequest request = new HttpPostRequest(String.format(DATA_URL, session.getIssuerDomain(), session.getAccountId()));
                request.setBody(new JsonBody(body));
                request.setCallback(new ResponseCallback<String, Exception>() {
                    @Override
                    public void onSuccess(String response) {
                        AppExecutors.instance.post(() -> callback.onSuccess(null));
                    }

                    @Override
                    public void onError(Exception error) {
                        fail(callback, error);
                    }
                });
                Dispatcher.execute(request);
            }

            @Override
            public void onError(Exception error) {
                fail(callback, error);
            }
        });
    }

    private static void fail(ResponseCallback<Void, Exception> callback, Exception error) {
        AppExecutors.instance.post(() -> callback.onError(error));
    }
}
