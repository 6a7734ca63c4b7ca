/*
 * An HttpRequest sent with the GET method and no body.
 */
package app.http;

public class GetRequest extends HttpRequest {
    public GetRequest(String url) {
        super("GET", url);
    }
}
