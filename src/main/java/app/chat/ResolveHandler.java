/*
 * Records dialog closures as local system messages and makes sure every participant who joins a
 * dialog has a stored user record with fetched details. resolve picks the originator from the
 * close reason, then addResolvedMessage decides whether to insert a resolve message through
 * controller.messages, and which one. addAgentParticipants loads each participant from
 * controller.users, creates a placeholder when one is missing, and requests agent details when the
 * record is empty or a refresh is forced. Results arrive asynchronously through database worker
 * callbacks.
 */
package app.chat;

import android.text.TextUtils;

import app.common.EncryptionVersion;
import app.messaging.request.AgentDetailsRequest;
import app.resources2.ResponseCallback;
import app.core.ChatController;
import database.DatabaseCommand;
import logging.Logger;
import model.CloseReason;
import model.DialogType;
import participant.Participant.ParticipantType;
import time.TimeUtils;

public class ResolveHandler {

    private static final String TAG = ResolveHandler.class.getSimpleName();

    protected final ChatController controller;

    public ResolveHandler(ChatController controller) {
        this.controller = controller;
    }

    private void sendResolveMessage(String agentId, String dialogId, long timestamp, String resolveText, String originatorId, boolean prompt, ChatMessage.MessageType type, ResponseCallback<Void, Exception> callback) {
        Logger.debug(TAG, "creating message resolve at time: " + timestamp + " timestamp: " + timestamp);
        // The event id is derived from the timestamp, e.g. 1000 gives "1000_-2", so two resolves
        // with the same end time share it and MessageRow.compareMessages treats them as one
        // message.
        String messageId = timestamp + "_-2";
        final ChatMessage message = new ChatMessage(originatorId, resolveText, timestamp, dialogId, messageId, type, ChatMessage.MessageState.RECEIVED, EncryptionVersion.NONE);
        message.setServerSequence(-2);

        // The callback fires only after the worker finishes the insert or update, with a null
        // result.
        controller.messages.insertOrUpdateMessage(agentId, message, prompt).setWorkerCallback(new DatabaseCommand.Callback<Long>() {
            @Override
            public void onResult(Long object) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        }).execute();
    }

    private void addResolvedMessage(String agentId, ConversationDialog dialog, String originatorId, CloseReason type, boolean prompt, ResponseCallback<Void, Exception> callback) {
        // The message is stamped with the dialog's end time converted to client time, not with the
        // current time.
        long timestamp = TimeUtils.toClientTime(dialog.getEndTimestamp());

        // Main dialogs closed by TIMEOUT or SYSTEM get no message and the callback receives an
        // error, while any other reason adds an empty-text SYSTEM_RESOLVED message. Other dialog
        // types always get a "dialog closed" message, whatever the reason.
        if (dialog.getDialogType() == DialogType.MAIN) {
            // Resolve message shouldn't be added if the conversation was timeout closed
            if (type == CloseReason.TIMEOUT || type == CloseReason.SYSTEM) {
                Logger.debug(TAG, "This conversation was Auto closed - Don't add Resolved message");
                if (callback != null) {
                    callback.onError(new Exception("This conversation timed out or Auto closed"));
                }
            } else {
                sendResolveMessage(agentId, dialog.getDialogId(), timestamp, "", originatorId, prompt, ChatMessage.MessageType.SYSTEM_RESOLVED, callback);
            }
        } else {
            sendResolveMessage(agentId, dialog.getDialogId(), timestamp, "dialog closed", originatorId, prompt, ChatMessage.MessageType.SYSTEM_DIALOG_RESOLVED, callback);
        }
    }

    private void sendUpdateUserRequest(final String brandId, String targetId, final String agentId, String dialogId, boolean force, ResponseCallback<ExtendedMessage, Exception> callback) {
        // With an agent id, the details request reports through callback. Without one, a dialog id
        // is required and the controller is told there is no agent, along with whether the dialog
        // is open; callback is not called in that path.
        if (!TextUtils.isEmpty(agentId)) {
            new AgentDetailsRequest(controller, brandId, agentId, dialogId, force).setCallback(callback).execute();
        } else {
            if (TextUtils.isEmpty(dialogId)) {
                Logger.debug(TAG, "sendUpdateUserRequest: no dialog id");
                return;
            }
            controller.dialogs.queryDialogById(dialogId).setWorkerCallback(new DatabaseCommand.Callback<ConversationDialog>() {
                @Override
                public void onResult(final ConversationDialog dialog) {
                    Logger.debug(TAG, "onResult: Calling agent details callback with null agent");
                    controller.notifyAgentDetails(null, dialog.isOpen());
                }
            }).execute();
        }
    }

    public void resolve(String agentId, ConversationDialog dialog, String originatorId, CloseReason resolveType, boolean prompt, ResponseCallback<Void, Exception> callback) {

        // CONSUMER closes are attributed to the consumer id known for this agent, TIMEOUT and
        // SYSTEM closes to no originator, and any other reason keeps the passed originatorId.
        if (resolveType == CloseReason.CONSUMER) {
            originatorId = controller.getConsumerId(agentId);
        } else if (resolveType == CloseReason.TIMEOUT || resolveType == CloseReason.SYSTEM) {
            originatorId = null;
        }

        addResolvedMessage(agentId, dialog, originatorId, resolveType, prompt, callback);
    }

    public void addParticipants(String brandId, String targetId, String[] participantIds, final ParticipantType type, final String dialogId, final boolean prompt, final boolean force) {
        // Same as addAgentParticipants, with no callback.
        addAgentParticipants(brandId, targetId,participantIds, type, dialogId, prompt, force, null);
    }

    public void addAgentParticipants(final String brandId, final String targetId, String[] participantIds, final ParticipantType type, final String dialogId, final boolean prompt, final boolean force, final ResponseCallback<ExtendedMessage, Exception> callback) {

        // Each participant is handled separately and asynchronously, so callback may fire once per
        // participant; empty ids are only logged.
        for (final String agentId : participantIds) {
            if (!TextUtils.isEmpty(agentId)) {
                controller.users.loadUserById(agentId).setWorkerCallback(new DatabaseCommand.Callback<ExtendedMessage>() {
                    @Override
                    public void onResult(final ExtendedMessage agent) {
                        if (agent == null) {
                            // User was never in db.
                            final ExtendedMessage newAgent = new ExtendedMessage("", "", type);
                            newAgent.setUserId(agentId);
                            controller.users.saveUser(newAgent);
                            Logger.info(TAG, "First time bringing information for another participant that joined dialog " + dialogId);
                            sendUpdateUserRequest(brandId, targetId, agentId, dialogId, prompt, callback);
                        } else {
                            // A stored but empty record, or force, triggers a request; otherwise
                            // the stored agent is handed to callback without any request.
                            if (agent.isEmpty() || force) {
                                sendUpdateUserRequest(brandId, targetId, agentId, dialogId, prompt, callback);
                            } else {
                                if (callback != null) {
                                    callback.onSuccess(agent);
                                }
                            }
                        }
                    }
                }).execute();
            } else {
                Logger.error(TAG, "Missing agent ID!");
            }
        }
    }
}
