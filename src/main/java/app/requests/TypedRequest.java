/*
 * Adapts a plain SocketRequest so its caller gets a typed result. The constructor wraps an
 * anonymous SocketRequest whose success path turns the answer into T through the subclass's
 * answerOf, and whose error path passes the exception to the typed callback. The wrapped request,
 * exposed by getSocketRequest, is the one actually sent. Static helpers let subclasses find the
 * socket of a conversation's brand and build JSON bodies inline in their super calls.
 */
package app.requests;

import org.json.JSONObject;

import app.chat.Conversation;
import app.core.ChatController;
import app.resources2.ResponseCallback;
import chat.ChatManager;

/**
 * A socket request whose caller wants its own kind of answer: the callback gets what answerOf
 * makes of the server's answer, or the error. The event bus sends the socket request it carries.
 */
public abstract class TypedRequest<T, E extends Throwable> {
    private final SocketRequest request;
    private ResponseCallback<T, E> callback;

    protected TypedRequest(String socketUrl, String type, JSONObject body) {
        request = new SocketRequest(socketUrl, type, body) {
            @Override
            public void onResponse(int code, JSONObject answer) {
                // Codes of 400 and above go through SocketRequest.onResponse, which builds an
                // exception and calls the overridden onError below, so failures also reach the
                // typed callback.
                if (code >= 400) {
                    super.onResponse(code, answer);
                } else if (callback != null) {
                    callback.onSuccess(answerOf(code, answer));
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onError(Exception error) {
                if (callback != null) {
                    callback.onError((E) error);
                }
            }
        };
    }

    public void setCallback(ResponseCallback<T, E> callback) {
        this.callback = callback;
    }

    public SocketRequest getSocketRequest() {
        return request;
    }

    protected abstract T answerOf(int code, JSONObject answer);

    /**
     * The socket of the brand whose conversation this is.
     */
    protected static String socketOfConversation(String conversationId) {
        ChatController controller = ChatManager.getInstance().getController();
        Conversation conversation = controller.conversations.getConversation(conversationId);
        // If the conversation is not found, a null target id is passed to getConnectionUrl.
        return controller.connectionManager.getConnectionUrl(conversation == null ? null : conversation.getTargetId());
    }

    protected static JSONObject json(Object... namesAndValues) {
        try {
            JSONObject json = new JSONObject();
            // Arguments alternate between a name and a value: json("field", "TTRField", "value",
            // 0) gives {"field":"TTRField","value":0}. Each name must be a String, and an odd
            // count throws ArrayIndexOutOfBoundsException at the last name.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            return json;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
