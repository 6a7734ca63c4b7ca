/*
 * Queues a message with a given expiry, using clientSideId as its event id. dispatch marks the
 * stored message QUEUED under the request id and target, then fetches its row id asynchronously.
 * That result is saved in rowId and, when a queued listener is set, passed to it along with
 * elapsedTime.
 */
package app.command;

import app.chat.ChatMessage;
import app.common.MaskedMessage;
import database.DatabaseCommand;

import app.core.ChatController;

public class TimedSendWithTagCommand extends SendCommandBase {
    private long elapsedTime;
    private long expiryTime;

    /**
     * The argument order differs from TimedSendCommand: here dialogId comes before targetId, and
     * elapsedTime before expiryTime, so callers must not swap them.
     */
    public TimedSendWithTagCommand(
            final ChatController controller,
            final String dialogId,
            final String conversationId,
            final String targetId,
            final String token,
            final String agentCommandDialogId,
            final String messageDialogId,
            final MaskedMessage message,
            final long elapsedTime,
            final long expiryTime,
            final String messageTag,
            final String clientSideId) {
        super(controller, targetId, dialogId, message);
        this.elapsedTime = elapsedTime;
        this.expiryTime = expiryTime;
        eventId = clientSideId;
    }

    @Override
    protected void dispatch(final String requestId, final MaskedMessage maskedMessage) {
        controller.messages.updateMessageStateByEventId(eventId, requestId, targetId, ChatMessage.MessageState.QUEUED);

        controller.messages.getRowIdByEventId(eventId).setWorkerCallback(new DatabaseCommand.Callback<Long>() {
            @Override
            public void onResult(final Long result) {
                rowId = result;
                if (queuedListener != null) {
                    queuedListener.onQueued(result, elapsedTime);
                }
            }
        }).execute();
    }

    @Override
    protected long getExpiryTime() {
        return expiryTime;
    }
}
