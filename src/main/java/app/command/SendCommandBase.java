package app.command;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import app.chat.AddMessagesTask;
import app.chat.ChatMessage;
import app.chat.ConversationDialog;
import app.common.EncryptionVersion;
import app.common.IdGenerator;
import app.common.MaskedMessage;
import app.core.ChatController;
import app.events.EventBus;
import app.requests.SessionConfig;
import app.resources2.Command;
import app.resources2.ResponseCallback;
import ga.SocketManager;

/**
 * Sends a consumer's text to a dialog: the message is stored as pending (shown at once; a text with
 * a link as a link message, a masked text with the masked-message notice after it), then
 * dispatched. A sent message waits for the server's sequence, which makes it sent; one that gets
 * no answer in time, or that the server refuses, fails. One that finds the socket closed stays
 * pending, to be resent after the reconnect.
 */
public abstract class SendCommandBase implements Command {
    protected final ChatController controller;
    protected final String targetId;
    protected final String dialogId;
    protected final MaskedMessage maskedMessage;
    protected String eventId = IdGenerator.randomId();
    protected long rowId = -1;
    protected QueuedListener queuedListener;

    /**
     * Told when a timed send has queued its message: the message's row and the time it has waited.
     */
    public interface QueuedListener {
        void onQueued(long rowId, long elapsedTime);
    }

    protected SendCommandBase(ChatController controller, String targetId, String dialogId, MaskedMessage maskedMessage) {
        this.controller = controller;
        this.targetId = targetId;
        this.dialogId = dialogId;
        this.maskedMessage = maskedMessage;
    }

    @Override
    public void execute() {
        ChatMessage message = new ChatMessage(controller.getConsumerId(targetId), maskedMessage.getDbMessage(), System.currentTimeMillis(),
                dialogId, eventId, AddMessagesTask.toUrlType(maskedMessage.isMasked() ? ChatMessage.MessageType.CONSUMER_MASKED
                        : ChatMessage.MessageType.CONSUMER, maskedMessage.getDbMessage()),
                ChatMessage.MessageState.PENDING, -1, "text/plain", EncryptionVersion.NONE);
        controller.messages.insertOrUpdateMessage(targetId, message, true).setWorkerCallback(result -> {
            rowId = result;
            if (maskedMessage.isMasked()) {
                controller.messages.insertOrUpdateMessage(targetId, new ChatMessage(message.getOriginatorId(), maskedMessage.getMaskLabel(),
                        message.getTimestamp() + 1, dialogId, IdGenerator.randomId(), ChatMessage.MessageType.SYSTEM_MASKED,
                        ChatMessage.MessageState.RECEIVED, EncryptionVersion.NONE), true).execute();
            }
            dispatch(eventId, maskedMessage);
        }).execute();
    }

    protected abstract void dispatch(String requestId, MaskedMessage maskedMessage);

    public void send() {
        ConversationDialog dialog = controller.dialogs.queryDialogById(dialogId).getData();
        SessionConfig request = createRequest(controller, targetId, dialogId, dialog == null ? null : dialog.getConversationId(),
                maskedMessage.getServerMessage(), eventId);
        request.setCallback(new ResponseCallback<JSONObject, Exception>() {
            @Override
            public void onSuccess(JSONObject answer) {
                controller.messages.timeoutQueue.remove(eventId);
                controller.messages.updateServerSequence(dialogId, null, eventId, answer.optLong("sequence"));
            }

            @Override
            public void onError(Exception error) {
                controller.messages.timeoutQueue.remove(eventId);
                if (SocketManager.getInstance().isOpen(controller.connectionManager.getConnectionUrl(targetId))) {
                    controller.messages.updateMessageStateByEventId(eventId, null, targetId, ChatMessage.MessageState.ERROR);
                }
            }
        });
        controller.messages.timeoutQueue.add(eventId, getExpiryTime());
        EventBus.getInstance().post(request);
    }

    /**
     * How long a sent message waits for the server's answer.
     */
    protected long getExpiryTime() {
        return TimeUnit.SECONDS.toMillis(30);
    }

    protected SessionConfig createRequest(ChatController controller, String targetId, String dialogId, String conversationId, String message, String clientSideId) {
        return new SessionConfig(controller, targetId, dialogId, conversationId, message, clientSideId);
    }
}
