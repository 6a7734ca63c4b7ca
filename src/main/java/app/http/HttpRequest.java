package app.http;

import java.util.ArrayList;
import java.util.List;

import app.http.body.ByteArrayBody;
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
    private ByteArrayBody bytes;
    private List<String> certificates;
    private ResponseCallback<String, Exception> callback;
    private final List<String[]> headers = new ArrayList<>();
    private int timeoutMillis;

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

    public void setBody(ByteArrayBody bytes) {
        this.bytes = bytes;
    }

    /**
     * The public keys ("sha256/...") that the server's certificate must have; none pins nothing.
     */
    public List<String> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<String> certificates) {
        this.certificates = certificates;
    }

    public ResponseCallback<String, Exception> getCallback() {
        return callback;
    }

    public void setCallback(ResponseCallback<String, Exception> callback) {
        this.callback = callback;
    }

    public void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    /**
     * Adds headers written as "name: value"; null adds none.
     */
    public void setHeaders(List<String> headers) {
        for (int i = 0; headers != null && i < headers.size(); i++) {
            String[] header = headers.get(i).split(":", 2);
            addHeader(header[0].trim(), header.length > 1 ? header[1].trim() : "");
        }
    }

    /**
     * How long the whole call may take; 0 leaves the client's own timeouts.
     */
    public int getTimeout() {
        return timeoutMillis;
    }

    public void setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public Request toRequest() {
        RequestBody requestBody = body != null ? body.toRequestBody() : bytes != null ? bytes.toRequestBody() : null;
        if (requestBody == null && method.equals("POST")) {
            requestBody = RequestBody.create(new byte[0]);
        }
        Request.Builder request = new Request.Builder().url(url).method(method, requestBody);
        for (String[] header : headers) {
            request.addHeader(header[0], header[1]);
        }
        return request.build();
    }
}
