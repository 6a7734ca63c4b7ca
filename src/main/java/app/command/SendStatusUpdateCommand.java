/*
 * Posts a message-status update for one or more sequence numbers, but only while the socket for
 * socketUrl is open. The list constructor leaves the status unset so that execute picks it. The
 * single-number constructors wrap the number in a one-element list and fix the status, optionally
 * adding a participant.
 */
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

public class SendStatusUpdateCommand implements Command {
    public static final String TAG = SendStatusUpdateCommand.class.getSimpleName();

    private String socketUrl;
    private String targetId;
    private String dialogId;
    private String conversationId;
    private List<Integer> sequenceNumbers;
    private MessageEventStatus status;
    private Participant participant;

    public SendStatusUpdateCommand(final String socketUrl, final String targetId, final String dialogId, final String conversationId, final List<Integer> sequenceNumbers) {
        this.socketUrl = socketUrl;
        this.targetId = targetId;
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.sequenceNumbers = sequenceNumbers;
    }

    public SendStatusUpdateCommand(final String socketUrl, final String targetId, final String dialogId, final String conversationId, final int sequenceNumber, final MessageEventStatus status) {
        this(socketUrl, targetId, dialogId, conversationId, Arrays.asList(sequenceNumber));
        this.status = status;
    }

    public SendStatusUpdateCommand(final String socketUrl, final String targetId, final String dialogId, final String conversationId, final int sequenceNumber, final MessageEventStatus status, final Participant participant) {
        this(socketUrl, targetId, dialogId, conversationId, sequenceNumber, status);
        this.participant = participant;
    }

    @Override
    public void execute() {
        if (!SocketManager.getInstance().isOpen(socketUrl)) {
            return;
        }

        // The chosen status is kept in the field, so a later execute on the same command reuses it
        // without checking the foreground again; for example, a first call in the background
        // stores ACCEPT, and a second call then posts ACCEPT.
        if (status == null) {
            if (targetId == null ||
                    !ForegroundTracker.getInstance().isInForeground(targetId)) {
                // Outside the foreground only the status is recorded, nothing is sent
                status = MessageEventStatus.ACCEPT;
                return;
            } else {
                status = MessageEventStatus.READ;
            }
        }

        final SendStatusUpdateRequest request = new SendStatusUpdateRequest(socketUrl, dialogId, conversationId, status, sequenceNumbers);
        // The participant stays null unless the seven-argument constructor was used.
        request.setParticipant(participant);
        Logger.debug(TAG, String.format("Sending status update request to the agent. Sequence: %s, Status: %s", sequenceNumbers, status));
        EventBus.getInstance().post(request);
    }
}
