package app.command;

import app.resources2.Command;
import app.resources2.ForegroundTracker;

import ga.SocketManager;

import logging.Logger;

import app.events.EventBus;

import java.util.Arrays;
import java.util.List;

import participant.Participant;

import app.model.MessageEventStatus;

import app.requests.SendStatusUpdateRequest;

/**
 * Reports a message status to the agent. If no status is given, execute() decides it from whether
 * the dialog is in the foreground.
 */
public class SendStatusUpdateCommand implements Command {
    public static final String TAG = SendStatusUpdateCommand.class.getSimpleName();

    private String conversationId;
    private String dialogId;
    private String userId;
    private String messageId;
    private List<Integer> sequenceNumbers;
    private MessageEventStatus status;
    private Participant participant;

    public SendStatusUpdateCommand(final String conversationId, final String dialogId, final String userId, final String messageId, final List<Integer> sequenceNumbers) {
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.userId = userId;
        this.messageId = messageId;
        this.sequenceNumbers = sequenceNumbers;
    }

    public SendStatusUpdateCommand(final String conversationId, final String dialogId, final String userId, final String messageId, final int sequenceNumber, final MessageEventStatus status) {
        // Wraps the single sequence number in a one-element, fixed-size list.
        this(conversationId, dialogId, userId, messageId, Arrays.asList(sequenceNumber));
        this.status = status;
    }

    public SendStatusUpdateCommand(final String conversationId, final String dialogId, final String userId, final String messageId, final int sequenceNumber, final MessageEventStatus status, final Participant participant) {
        this(conversationId, dialogId, userId, messageId, sequenceNumber, status);
        this.participant = participant;
    }

    @Override
    public void execute() {
        // With a closed connection nothing is sent, and status stays unset.
        if (!SocketManager.getInstance().isOpen(conversationId)) {
            return;
        }

        // Status is decided here only once. After it is stored, a later execute() reuses it. After
        // ACCEPT, that call would send it.
        if (status == null) {
            if (dialogId == null ||
                    !ForegroundTracker.getInstance().isInForeground(dialogId)) {
                // Outside the foreground only the status is recorded, nothing is sent
                status = MessageEventStatus.ACCEPT;
                return;
            } else {
                // The dialog is on screen, so the message counts as read and is reported.
                status = MessageEventStatus.READ;
            }
        }

        final SendStatusUpdateRequest request = new SendStatusUpdateRequest(conversationId, userId, messageId, status, sequenceNumbers);
        request.setParticipant(participant);
        Logger.debug(TAG, String.format("Sending status update request to the agent. Sequence: %s, Status: %s", sequenceNumbers, status));
        EventBus.getInstance().post(request);
    }
}
