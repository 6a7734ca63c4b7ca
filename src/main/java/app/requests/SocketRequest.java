package app.requests;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources2.ResponseCallback;

/**
 * A request sent over the brand's messaging socket: a JSON frame {"id", "type", "body"} that the
 * server answers with {"reqId", "code", "body"}. The callback, if any, gets the answer's body, or
 * an error for a code of 400 and above or a socket that closed first.
 */
public class SocketRequest {
    private final String socketUrl;
    private final String type;
    private final JSONObject body;
    private ResponseCallback<JSONObject, Exception> callback;

    public SocketRequest(String socketUrl, String type, JSONObject body) {
        this.socketUrl = socketUrl;
        this.type = type;
        this.body = body;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    protected JSONObject getBody() {
        return body;
    }

    public void setCallback(ResponseCallback<JSONObject, Exception> callback) {
        this.callback = callback;
    }

    public String toFrame(int id) {
        try {
            return new JSONObject().put("id", id).put("type", type).put("body", body).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void onResponse(int code, JSONObject body) {
        if (code >= 400) {
            onError(new Exception(type + " failed with " + code + ": " + body));
        } else if (callback != null) {
            callback.onSuccess(body);
        }
    }

    public void onError(Exception error) {
        if (callback != null) {
            callback.onError(error);
        }
    }
}
