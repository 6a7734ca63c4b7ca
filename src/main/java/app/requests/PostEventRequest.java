package app.requests;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import app.model.MessageEventStatus;

/**
 * Acknowledges a dialog's events from one sequence to another (both included), over the
 * conversation's socket.
 */
public class PostEventRequest extends SendStatusUpdateRequest {
    public PostEventRequest(String conversationId, String dialogId, int fromSequence, int toSequence) {
        super(TypedRequest.socketOfConversation(conversationId), dialogId, conversationId, MessageEventStatus.ACCEPT,
                IntStream.rangeClosed(fromSequence, toSequence).boxed().collect(Collectors.toList()));
    }
}
