package app.messaging.request;

import android.net.Uri;

import app.resources2.Command;
import app.resources2.ResponseCallback;

import dispatch.Dispatcher;
import logging.Logger;
import http.HttpRequest;
import http.ImageRequest;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Response;

import participant.UriAuthorizer;

/**
 * Downloads the resource and passes the whole body to callback as one byte array.
 */
public class ImageDownloadRequest implements Command {
    private String path;
    private ResponseCallback<byte[], Exception> callback;
    private String host;
    private List<String> headers;
    private UriAuthorizer uriDecorator;

    public ImageDownloadRequest(String host, String path, UriAuthorizer uriDecorator, List<String> headers,
                                final ResponseCallback<byte[], Exception> callback) {
        this.path = path;
        this.uriDecorator = uriDecorator;
        this.callback = callback;
        this.host = host;
        this.headers = headers;
    }

    @Override
    public void execute() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.path(host + path);
        // Must run before build() so its changes are part of the URL.
        uriDecorator.authorize(builder);

        HttpRequest request = new ImageRequest(builder.build().toString());
        request.setTimeout(30000);

        request.setHeaders(headers);
        Logger.debug("DownloadFileRequest", "Downloading image from swift...");
        request.setCallback(new ResponseCallback<Response, Exception>() {
            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }

            @Override
            public void onSuccess(Response response) {
                // The whole body is buffered in memory, read in 16384-byte chunks until read
                // returns -1.
                InputStream in = response.body().byteStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    Logger.debug("DownloadFileRequest", "Downloading image from swift....  ");
                    byte[] buf = new byte[16384];
                    int c;
                    while ((c = in.read(buf, 0, buf.length)) != -1) {
                        bos.write(buf, 0, c);
                    }
                    bos.flush();
                    byte[] byteArray = bos.toByteArray();
                    Logger.debug("DownloadFileRequest", "Downloading image from swift - byteArray.length  = " + byteArray.length);
                    callback.onSuccess(byteArray);
                } catch (IOException e) {
                    callback.onFailure(e);
                } finally {
                    try {
                        // Close errors are ignored because the outcome has already been reported.
                        bos.close();
                    } catch (IOException e) {
                    }
                }

            }
        });
        Dispatcher.enqueue(request);
    }
}
