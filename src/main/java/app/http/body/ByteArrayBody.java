/*
 * Turns a subclass's bytes and content type into an OkHttp request body, which HttpRequest uses
 * when no JSON body is set.
 */
package app.http.body;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * A request body of raw bytes.
 */
public abstract class ByteArrayBody {
    public abstract byte[] get();

    public abstract String getContentType();

    public RequestBody toRequestBody() {
        return RequestBody.create(get(), MediaType.get(getContentType()));
    }
}
