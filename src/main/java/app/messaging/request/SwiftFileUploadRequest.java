/*
 * Uploads a byte array over HTTPS to a path made by joining a container path and an object name.
 * The server's reply or error goes unchanged to the caller's callback. execute builds the URI,
 * lets the UriAuthorizer adjust the builder, and then builds the final URL. It sets the body,
 * certificates and timeout, and queues the POST through Dispatcher.execute.
 */
package app.messaging.request;

import android.net.Uri;

import app.dispatch.Dispatcher;
import app.http.RawPostRequest;
import app.http.body.ByteArrayBody;
import logging.Logger;
import app.resources2.Command;
import app.resources2.ResponseCallback;

import java.util.List;

import participant.UriAuthorizer;

public class SwiftFileUploadRequest implements Command {
    private static final String LOG_TAG = "SwiftFileUploadRequest";

    private byte[] fileBytes;

    private String objectName;
    private UriAuthorizer authorizer;
    private ResponseCallback callback;
    private String containerPath;
    private List<String> certificates;
    /**
     * Defaults to 30000 ms and is replaced only when the constructor gets a non-null timeout: null
     * keeps 30000, and 60000 gives a 60-second timeout.
     */
    private int timeoutMillis = 30000;


    public SwiftFileUploadRequest(String containerPath, String objectName,
                                  UriAuthorizer authorizer, List<String> certificates,
                                  ResponseCallback callback, byte[] fileBytes,
                                  Integer requestTimeoutMillis) {
        this.objectName = objectName;
        this.authorizer = authorizer;
        this.callback = callback;
        this.containerPath = containerPath;
        this.fileBytes = fileBytes;
        this.certificates = certificates;

        if (requestTimeoutMillis != null) {
            this.timeoutMillis = requestTimeoutMillis;
        }
    }

    @Override
    public void execute() {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        // No separator is added, so any slash must already be in one of the two parts: "/v1/c/" +
        // "f.txt" gives "/v1/c/f.txt". encodedPath treats the result as already encoded.
        builder.encodedPath(containerPath + objectName);
        // authorize must run before build() so that whatever it sets on the builder appears in the
        // URL that is sent.
        authorizer.authorize(builder);
        RawPostRequest request = new RawPostRequest(builder.build().toString());
        // The body returns the byte array held in the field and declares text/plain whatever the
        // file contents are.
        request.setBody(new ByteArrayBody() {
            @Override
            public byte[] get() {
                return fileBytes;
            }

            @Override
            public String getContentType() {
                return "text/plain";
            }
        });
        request.setCertificates(certificates);
        request.setTimeout(timeoutMillis);
        Logger.debug(LOG_TAG, "Sending upload file to swift with timeout: "
            + timeoutMillis);

        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }

            @Override
            public void onSuccess(String responseData) {
                callback.onSuccess(responseData);
            }
        });

        Dispatcher.execute(request);
    }
}
