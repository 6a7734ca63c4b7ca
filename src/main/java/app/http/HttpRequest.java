package app.http;

import app.http.body.JsonBody;
import app.resources2.ResponseCallback;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One request of the messaging SDK: its URL, an optional JSON body and the callback that gets the
 * response text, or an error that carries the status and the body of an unsuccessful answer.
 */
public abstract class HttpRequest {
    private final String method;
    private String url;
    private JsonBody body;
    private ResponseCallback<String, Exception> callback;

    protected HttpRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBody(JsonBody body) {
        this.body = body;
    }

    public ResponseCallback<String, Exception> getCallback() {
        return callback;
    }

    public void setCallback(ResponseCallback<String, Exception> callback) {
        this.callback = callback;
    }

    public Request toRequest() {
        RequestBody requestBody = body == null ? null : body.toRequestBody();
        if (requestBody == null && method.equals("POST")) {
            requestBody = RequestBody.create(new byte[0]);
        }
        return new Request.Builder().url(url).method(method, requestBody).build();
    }
}
