package participant;

import android.net.Uri;

/**
 * The signature of a signed file URL: the query that the file service issued with the URL, added
 * to each request for that file.
 */
public class UriAuthorizer {
    private final Uri signedUri;

    public UriAuthorizer(Uri signedUri) {
        this.signedUri = signedUri;
    }

    public void authorize(Uri.Builder builder) {
        for (String name : signedUri.getQueryParameterNames()) {
            builder.appendQueryParameter(name, signedUri.getQueryParameter(name));
        }
    }
}
