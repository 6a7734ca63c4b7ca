/*
 * Builds a socket request that asks the brand's messaging connection for a signed URL: to download
 * the file at a relative path, or, through forUpload, to upload a file of a given type. Both entry
 * points lead into the private constructor, which picks the request type and the single body
 * field. It wraps the caller's UrlCallback so that success hands over the parsed URL's path plus a
 * UriAuthorizer built from the whole URI, and an error hands over only the exception's message.
 */
package app.network;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ChatController;
import app.requests.SocketRequest;
import app.resources2.ResponseCallback;
import app.url.UrlCallback;
import app.url.UrlResponse;
import participant.UriAuthorizer;

/**
 * Asks the messaging socket for a signed URL: to download the file at a path, or (with a file
 * type) to upload a new file.
 */
public class UrlRequest extends SocketRequest {

    public UrlRequest(ChatController controller, String targetId, String relativePath, UrlCallback callback) {
        this(controller, targetId, "FileDownloadUrl", "relativePath", relativePath, callback);
    }

    public static UrlRequest forUpload(ChatController controller, String targetId, String fileType, UrlCallback callback) {
        return new UrlRequest(controller, targetId, "FileUploadUrl", "fileType", fileType, callback);
    }

    private UrlRequest(ChatController controller, String targetId, String type, String key, String value, final UrlCallback callback) {
        // The socket URL is looked up by target id once, when the request is built, and stays
        // fixed after that.
        super(controller.connectionManager.getConnectionUrl(targetId), type, body(key, value));
        setCallback(new ResponseCallback<JSONObject, Exception>() {
            @Override
            public void onSuccess(JSONObject result) {
                // optString gives a default instead of throwing when the answer has no url field,
                // so that case reaches onSuccess rather than onError.
                Uri signed = Uri.parse(result.optString("url"));
                callback.onSuccess(new UrlResponse(signed.getPath(), new UriAuthorizer(signed)));
            }

            @Override
            public void onError(Exception error) {
                callback.onFailure(error.getMessage());
            }
        });
    }

    private static JSONObject body(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
