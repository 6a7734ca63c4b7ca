package app.requests;

import lifecycle.LifecycleState;

/**
 * Publishes the consumer's chat state (active, composing, gone ...) in the open dialog, over the
 * conversation's socket: a ChatStateEvent.
 */
public class OpenDialogRequest extends SocketRequest {
    public OpenDialogRequest(String dialogId, String activeDialogId, String conversationId, LifecycleState chatState) {
        super(TypedRequest.socketOfConversation(conversationId), "PublishEvent", TypedRequest.json("dialogId", activeDialogId,
                "conversationId", conversationId, "event", TypedRequest.json("type", "ChatStateEvent", "chatState", chatState.name())));
    }
}
