/*
 * The task is built with all of its values, optionally given a callback through the chainable
 * setCallback, and then run with execute. execute builds the JSON body and a Bearer header and
 * hands the POST to Dispatcher. Each outcome reaches the callback at most once, and with a null
 * callback the outcome is dropped without notice. When the body cannot be built, the error is
 * reported and nothing is sent.
 */
package app.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import app.dispatch.Dispatcher;
import app.http.HttpPostRequest;
import app.http.body.JsonBody;
import app.resources2.ResponseCallback;

/**
 * Registers the device's push token for the consumer with the brand's push service (the pusher
 * domain), as the consumer its messaging token names. The callback, which may be null, hears
 * whether the service took it.
 */
public class RegisterPushTask {
    private final String url;
    private final String consumerId;
    private final String appId;
    private final String pushToken;
    private final String token;
    private final List<String> authHosts;
    /**
     * This field is read when the outcome arrives, not captured when execute starts.
     */
    private ResponseCallback<Void, Exception> callback;

    public RegisterPushTask(String url, String consumerId, String appId, String pushToken, String token, List<String> authHosts) {
        this.url = url;
        this.consumerId = consumerId;
        this.appId = appId;
        this.pushToken = pushToken;
        this.token = token;
        this.authHosts = authHosts;
    }

    public RegisterPushTask setCallback(ResponseCallback<Void, Exception> callback) {
        this.callback = callback;
        return this;
    }

    public void execute() {
        HttpPostRequest request = new HttpPostRequest(url);
        // The messaging token authorizes the request as a Bearer credential.
        request.addHeader("Authorization", "Bearer " + token);
        try {
            // The body is {"consumerId", "appId", "deviceToken", "platform": "ANDROID",
            // "authHosts": [...]}, with the authHosts list turned into a JSON array.
            request.setBody(new JsonBody(new JSONObject().put("consumerId", consumerId).put("appId", appId)
                    .put("deviceToken", pushToken).put("platform", "ANDROID").put("authHosts", new JSONArray(authHosts))));
        } catch (JSONException e) {
            if (callback != null) {
                callback.onError(e);
            }
            // Returning here means the POST is never dispatched; only the callback hears of the
            // failure.
            return;
        }
        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onSuccess(String response) {
                if (callback != null) {
                    // The response text is ignored, so any success from HttpPostRequest counts as
                    // a registration.
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(Exception error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        Dispatcher.execute(request);
    }
}
