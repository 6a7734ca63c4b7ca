package app.url;

import participant.UriAuthorizer;

/**
 * A signed file URL: the file's path and the signature that goes with it.
 */
public class UrlResponse {
    public final String url;
    public final UriAuthorizer authorizer;

    public UrlResponse(String url, UriAuthorizer authorizer) {
        this.url = url;
        this.authorizer = authorizer;
    }
}
