/*
 * Sends a message through the SendCommandBase flow with a caller-given event id. Its dispatch step
 * ignores the request id and the masked message and calls the inherited send directly.
 */
package app.command;

import app.common.MaskedMessage;

import app.core.ChatController;

public class SimpleSendCommand extends SendCommandBase {

    public SimpleSendCommand(final ChatController controller, final String eventId, final String targetId, final String dialogId, final MaskedMessage message) {
        super(controller, targetId, dialogId, message);
        this.eventId = eventId;
    }

    @Override
    protected void dispatch(final String requestId, final MaskedMessage maskedMessage) {
        send();
    }

}
