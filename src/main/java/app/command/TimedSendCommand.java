/*
 * Queues a message with a caller-supplied expiry, using the client-side id as its event id.
 * dispatch does not send anything: it marks the stored message QUEUED under the request id and
 * target, then looks up the message's row id and reports it, with the elapsed time, to any queued
 * listener.
 */
package app.command;

import app.chat.ChatMessage;
import app.common.MaskedMessage;
import database.DatabaseCommand;

import app.core.ChatController;

public class TimedSendCommand extends SendCommandBase {
    private long expiryTime;
    private long elapsedTime;

    public TimedSendCommand(final ChatController controller, final String targetId, final String dialogId, final String conversationId, final String agentCommandDialogId, final String messageDialogId, final String messageId, final String clientSideId, final MaskedMessage message, final long expiryTime, final long elapsedTime) {
        super(controller, targetId, dialogId, message);
        this.expiryTime = expiryTime;
        this.elapsedTime = elapsedTime;
        eventId = clientSideId;
    }

    @Override
    protected void dispatch(final String requestId, final MaskedMessage maskedMessage) {
        controller.messages.updateMessageStateByEventId(eventId, requestId, targetId, ChatMessage.MessageState.QUEUED);

        controller.messages.getRowIdByEventId(eventId).setWorkerCallback(new DatabaseCommand.Callback<Long>() {
            @Override
            public void onResult(final Long result) {
                // rowId is only assigned in this database callback, so its value is not known
                // right after dispatch returns.
                rowId = result;
                if (queuedListener != null) {
                    queuedListener.onQueued(rowId, elapsedTime);
                }
            }
        }).execute();
    }

    @Override
    protected long getExpiryTime() {
        return expiryTime;
    }
}
