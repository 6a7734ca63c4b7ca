/*
 * An HttpRequest sent with POST, which gets an empty body when none is set.
 */
package app.http;

public class HttpPostRequest extends HttpRequest {
    public HttpPostRequest(String url) {
        super("POST", url);
    }
}
