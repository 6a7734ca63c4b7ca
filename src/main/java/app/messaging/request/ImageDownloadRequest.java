/*
 * Downloads an image over HTTPS into a byte array and reports it, or the first error, to the
 * callback. execute joins host and path as the encoded path, lets the UriAuthorizer add its parts
 * to the builder, and sends an ImageRequest limited to the given certificates. The success handler
 * copies the whole body into memory in 16384-byte chunks.
 */
package app.messaging.request;

import android.net.Uri;

import app.resources2.Command;
import app.resources2.ResponseCallback;

import app.dispatch.Dispatcher;
import app.http.ImageRequest;
import logging.Logger;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Response;

import participant.UriAuthorizer;

public class ImageDownloadRequest implements Command {
    private String path;
    /**
     * Gets either the complete bytes or an exception: network errors and read failures while
     * copying the body both go to onError.
     */
    private ResponseCallback<byte[], Exception> callback;
    private String host;
    private List<String> certificates;
    private UriAuthorizer uriDecorator;

    public ImageDownloadRequest(String host, String path, UriAuthorizer uriDecorator, List<String> certificates,
                                final ResponseCallback<byte[], Exception> callback) {
        this.path = path;
        this.uriDecorator = uriDecorator;
        this.callback = callback;
        this.host = host;
        this.certificates = certificates;
    }

    @Override
    public void execute() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.encodedPath(host + path);
        // Authorization is applied to the builder before build, so whatever it adds is part of the
        // requested URL.
        uriDecorator.authorize(builder);

        ImageRequest request = new ImageRequest(builder.build().toString());
        request.setTimeout(30000);

        request.setCertificates(certificates);
        Logger.debug("DownloadFileRequest", "Downloading image from swift...");
        request.setResponseCallback(new ResponseCallback<Response, Exception>() {
            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }

            @Override
            public void onSuccess(Response response) {
                InputStream in = response.body().byteStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    Logger.debug("DownloadFileRequest", "Downloading image from swift....  ");
                    byte[] buf = new byte[16384];
                    int count;
                    // read returns -1 at end of stream; each pass writes only the count bytes
                    // actually read, so a short final read adds no stale buffer data.
                    while ((count = in.read(buf, 0, buf.length)) != -1) {
                        bos.write(buf, 0, count);
                    }
                    bos.flush();
                    byte[] byteArray = bos.toByteArray();
                    Logger.debug("DownloadFileRequest", "Downloading image from swift - byteArray.length  = " + byteArray.length);
                    // Runs only after the whole body has been read; the image size is bounded by
                    // memory, not by the buffer.
                    callback.onSuccess(byteArray);
                } catch (IOException e) {
                    callback.onError(e);
                } finally {
                    try {
                        // Close errors are ignored because the outcome has already been reported.
                        // Closing the body's stream releases the connection.
                        in.close();
                        bos.close();
                    } catch (IOException e) {
                    }
                }

            }
        });
        Dispatcher.execute(request);
    }
}
