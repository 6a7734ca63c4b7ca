/*
 * Posts a JSON-serialized RequestBody to an account's consumer messaging REST endpoint. execute
 * builds the URL from the UploadParams domain, account id and consumer id. It attaches the body,
 * the certificates and a 30-second timeout, and hands the POST to Dispatcher.dispatch. A
 * successful reply is only logged.
 */
package app.messaging.request;

import android.net.Uri;

import app.log.Logger;
import app.messaging.json.RequestBody;
import app.network.Dispatcher;
import app.network.body.StringBody;
import app.network.http.HttpPostRequest;
import app.resources2.Command;
import app.resources2.ResponseCallback;
import app.upload.BaseUploadRequest;

public class SendFileRestRequest extends BaseUploadRequest implements Command {

    private final UploadParams params;
    private final RequestBody body;

    public SendFileRestRequest(UploadParams params, RequestBody body) {
        this.params = params;
        this.body = body;
    }

    @Override
    public void execute() {

        Uri.Builder builder = new Uri.Builder();
        // The domain is the authority; the positional arguments fill in, in order, the account id
        // and the consumer id.
        builder.scheme("https").encodedAuthority(params.domain).path(String
                .format("/rest_api/account/%1$s/messaging/consumer/%2$s", params.accountId,
                        params.consumerId));
        HttpPostRequest request = new HttpPostRequest(builder.build().toString());
        // The body is serialized inside get(), so serialize(body) runs each time the request reads
        // it rather than when execute builds the request.
        request.setBody(new StringBody() {
            @Override
            public String get() {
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
                Logger.debug("SendFileRequestRest", "Rest response: " + result);
            }

            @Override
            public void onError(Exception e) {

            }
        });

        Dispatcher.dispatch(request);
    }
}
