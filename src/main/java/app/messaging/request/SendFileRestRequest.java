package app.messaging.request;

import android.net.Uri;

import app.log.Logger;
import app.messaging.json.RequestBody;
import app.network.Dispatcher;
import app.network.body.StringBody;
import app.network.http.HttpPostRequest;
import app.resources2.Command;
import app.resources2.ResponseCallback;
import app.session.SessionConfig;
import app.upload.BaseUploadRequest;

/**
 * Posts the serialized body as JSON to the consumer's REST messaging endpoint.
 */
public class SendFileRestRequest extends BaseUploadRequest implements Command {

    private final UploadParams params;
    private final RequestBody body;

    public SendFileRestRequest(UploadParams params, SessionConfig body) {
        this.params = params;
        this.body = body;
    }

    @Override
    public void execute() {

        Uri.Builder builder = new Uri.Builder();
        // The positional arguments fill in, in order, the domain, the account id and the consumer
        // id.
        builder.path(String
                .format("https://%1$s/rest_api/account/%2$s/messaging/consumer/%3$s", params.domain, params.accountId,
                        params.consumerId));
        HttpPostRequest request = new HttpPostRequest(builder.build().toString());
        request.setBody(new StringBody() {
            @Override
            public String get() {
                // The body is serialized inside get(), at the moment the request reads it, not
                // when execute runs.
                return serialize(body);
            }

            @Override
            public String getContentType() {
                return "application/json";
            }
        });
        request.setCertificates(params.certificates);
        request.setTimeout(30000);
        Logger.debug("SendFileRequestRest", "Sending upload file to swift: ");

        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onSuccess(String result) {
                // The response is only logged. Nothing is passed back to a caller.
                Logger.debug("SendFileRequestRest", "Rest response: " + result);
            }

            @Override
            public void onError(Exception e) {

            }
        });

        Dispatcher.dispatch(request);
    }
}
