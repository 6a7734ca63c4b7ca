package app.http;

/**
 * A POST whose body is raw bytes.
 */
public class RawPostRequest extends HttpRequest {
    public RawPostRequest(String url) {
        super("POST", url);
    }
}
