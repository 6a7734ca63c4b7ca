/*
 * Asks the message-history service for the download link of a file shared in a conversation, and
 * returns it as a Uri. execute builds the file-sharing URL from the account's "msgHist" domain and
 * the three ids. It then adds a bearer token, the account's certificate keys and a 30-second
 * timeout, and queues a GET through Dispatcher.execute. The response handler parses the JSON and
 * passes the "urlForDownload" value to the caller's callback, while transport and parse errors go
 * to callback.onError.
 */
package app.messaging.request;

import android.net.Uri;
import android.text.TextUtils;

import app.core.ChatController;
import app.dispatch.Dispatcher;
import app.http.GetRequest;
import app.http.HttpRequest;
import logging.Logger;
import app.resources2.Command;
import app.resources2.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class IncaFileUrlRequest implements Command {
    private static final String LOG_TAG = "IncaFileUrlRequest";

    private final ChatController controller;
    private final ResponseCallback callback;
    private final String accountId;
    private final String conversationId;
    private final String fileId;

    public IncaFileUrlRequest(ChatController controller, String accountId, String conversationId,
                              String fileId, ResponseCallback<Uri, Exception> callback) {
        this.controller = controller;
        this.accountId = accountId;
        this.conversationId = conversationId;
        this.fileId = fileId;
        this.callback = callback;
    }

    @Override
    public void execute() {
        Uri.Builder builder;
        // String.format inserts the ids as given, in the order account id, conversation id, file
        // id, after the domain.
        String messagingHistoryUrl = String.format("https://%s/messaging_history/api/account/%s/conversations/consumer/file-sharing?conversationId=%s&fileId=%s",
                controller.accountManager.getDomain(accountId, "msgHist"), accountId, conversationId, fileId);
        // buildUpon followed by build with nothing added yields a Uri for the same string.
        builder = Uri.parse(messagingHistoryUrl).buildUpon();

        final Uri uri = builder.build();

        Logger.debug(LOG_TAG, "Getting inca messages url " + uri.toString());

        HttpRequest request = new GetRequest(uri.toString());
        request.addHeader("Authorization", "Bearer " + controller.accountManager.getAccount(accountId).getToken());
        request.setCertificates(controller.accountManager.getAccount(accountId).getCertificatePublicKeys());
        request.setTimeout(30000);
        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onError(Exception e) {
                Logger.error(LOG_TAG, "Exception " + e.getMessage());
                callback.onError(e);
            }

            @Override
            public void onSuccess(String responseData) {
                Logger.debug(LOG_TAG, "onSuccess with INCA file response details " + responseData);

                if (TextUtils.isEmpty(responseData)) {
                    return;
                }

                try {
                    JSONObject response = new JSONObject(responseData);
                    // optString does not throw on a missing key, so only text that is not valid
                    // JSON reaches the catch below.
                    Uri downloadUri = Uri.parse(response.optString("urlForDownload"));
                    callback.onSuccess(downloadUri);
                } catch (JSONException e) {
                    callback.onError(e);
                }
            }
        });

        Dispatcher.execute(request);
    }
}
