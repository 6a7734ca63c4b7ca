/*
 * Wraps a conversation id, a dialog id and a from/to sequence range into a PostEventRequest. It
 * posts that request on the shared EventBus each time execute runs, with no checks on the range or
 * the ids.
 */
package app.command;

import app.resources2.Command;

import app.events.EventBus;

import app.requests.PostEventRequest;

public class PostEventCommand implements Command {
    private String conversationId;
    private String dialogId;
    private int toSequence;
    private int fromSequence;

    public PostEventCommand(final String conversationId,
                            final String dialogId,
                            final int fromSequence,
                            final int toSequence) {
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.fromSequence = fromSequence;
        this.toSequence = toSequence;
    }

    @Override
    public void execute() {
        // The constructor takes fromSequence before toSequence, and the request receives them in
        // that same order.
        final PostEventRequest request = new PostEventRequest(conversationId,
                dialogId, fromSequence, toSequence);

        EventBus.getInstance().post(request);
    }
}
