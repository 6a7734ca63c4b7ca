package app.messaging;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ChatController;
import app.core.OperationType;
import app.events.EventBus;
import app.requests.SocketRequest;
import app.resources2.ResponseCallback;

/**
 * One step of the sync after the socket opens. It reports once to its callback; the target it is
 * given (setBrandId) is the brand whose socket it uses.
 */
public abstract class MessagingOperation {
    protected String brandId;
    protected OperationCallback callback;

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public void setOperationCallback(OperationCallback callback) {
        this.callback = callback;
    }

    public abstract void execute();

    protected interface Answer {
        void onAnswer(JSONObject body) throws JSONException;
    }

    /**
     * Sends a request over the brand's socket. Its answer goes to answer and the operation
     * succeeds; an error, or an answer that cannot be read, fails the operation as type.
     */
    protected void request(ChatController controller, String request, JSONObject body, final OperationType type, final Answer answer) {
        SocketRequest socketRequest = new SocketRequest(controller.connectionManager.getConnectionUrl(brandId), request, body);
        socketRequest.setCallback(new ResponseCallback<JSONObject, Exception>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    answer.onAnswer(result);
                } catch (JSONException e) {
                    callback.onTaskError(type, e);
                    return;
                }
                callback.onTaskSuccess();
            }

            @Override
            public void onError(Exception error) {
                callback.onTaskError(type, error);
            }
        });
        EventBus.getInstance().post(socketRequest);
    }
}
