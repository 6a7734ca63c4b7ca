/*
 * A GET whose successful response goes unread to its own callback, which Dispatcher calls instead
 * of the string callback.
 */
package app.http;

import app.resources2.ResponseCallback;
import okhttp3.Response;

/**
 * A GET of a file, whose callback reads the successful response itself (its bytes).
 */
public class ImageRequest extends HttpRequest {
    private ResponseCallback<Response, Exception> responseCallback;

    public ImageRequest(String url) {
        super("GET", url);
    }

    public ResponseCallback<Response, Exception> getResponseCallback() {
        return responseCallback;
    }

    public void setResponseCallback(final ResponseCallback<Response, Exception> callback) {
        this.responseCallback = callback;
        // The string callback only carries errors (network failures and non-2xx answers) on to the
        // given callback; its onSuccess stays empty because a successful image never reaches it.
        setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
    }
}
