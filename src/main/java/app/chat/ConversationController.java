/*
 * Coordinates conversation-level work on a shared ChatController: inserting a welcome
 * conversation, dialog and brand message, recording and updating TTR entries, and loading
 * participant details. Most steps run as asynchronous DatabaseCommands whose worker callbacks
 * start the next step. Welcome insertion through createWelcomeConversation first checks whether a
 * first message exists, then reads the time of the first message, then writes the conversation,
 * dialog and message rows. Participant loading looks each id up in the local user store and saves
 * a placeholder before asking the server for details through AgentDetailsRequest.
 */
package app.chat;

import android.text.TextUtils;

import app.common.EncryptionVersion;
import app.messaging.request.AgentDetailsRequest;
import app.resources2.ResponseCallback;
import app.core.ChatController;
import database.DatabaseCommand;
import logging.Logger;
import model.TtrType;
import participant.Participant;
import start.ConversationStart;

public class ConversationController {
    private static final String TAG = ConversationController.class.getSimpleName();

    /**
     * Every store used here (messages, conversations, dialogs, users) is reached through this
     * shared controller.
     */
    protected final ChatController controller;

    public ConversationController(final ChatController controller) {
        this.controller = controller;
    }

    /**
     * First step of createWelcomeConversation. It receives whether a first message already exists
     * and, only when none does, queries that first message's time and passes control to
     * WelcomeDialogCallback.
     */
    static class WelcomeConversationCallback implements DatabaseCommand.Callback<Boolean> {
        final ConversationController conversationController;
        final String targetId;
        final String welcomeText;

        WelcomeConversationCallback(final ConversationController conversationController, final String targetId, final String welcomeText) {
            this.conversationController = conversationController;
            this.targetId = targetId;
            this.welcomeText = welcomeText;
        }

        @Override
        public void onResult(final Boolean alreadyExists) {
            if (alreadyExists) {
                return;
            }
            conversationController.controller.messages.getTimeOfFirstMessage()
                    .setWorkerCallback(new WelcomeDialogCallback(this)).execute();
        }

        /**
         * Second step of the chain, which places the welcome rows just before the earliest stored
         * message.
         */
        static class WelcomeDialogCallback implements DatabaseCommand.Callback<Long> {
            final WelcomeConversationCallback outer;

            WelcomeDialogCallback(final WelcomeConversationCallback outer) {
                this.outer = outer;
            }

            @Override
            public void onResult(final Long latestSortKey) {
                // One millisecond before latestSortKey sorts the welcome message ahead of it. For
                // example, a sort key of 1700 gives timestamp 1699 and message id 1699_-4.
                final Long welcomeMessageTimestamp = (latestSortKey - 1L);
                final String welcomeMessageId = welcomeMessageTimestamp + "_-4";

                // The conversation and dialog rows share the fixed id WELCOME_CONVERSATION_ID, and
                // the message below uses the fixed dialog id KEY_WELCOME_DIALOG_ID, which ties the
                // three rows together.
                outer.conversationController.controller.conversations.insertConversation(outer.targetId, outer.targetId, "WELCOME_CONVERSATION_ID",
                        -4L, welcomeMessageTimestamp);

                outer.conversationController.controller.dialogs.insertDialog(outer.targetId, outer.targetId, "WELCOME_CONVERSATION_ID",
                        "KEY_WELCOME_DIALOG_ID", -4L, welcomeMessageTimestamp);

                // Built as an already-received brand message with no encryption. The first
                // argument is an empty string here, but null in the other two welcome paths.
                ChatMessage welcome = new ChatMessage("",
                        outer.welcomeText,
                        welcomeMessageTimestamp,
                        "KEY_WELCOME_DIALOG_ID",
                        welcomeMessageId,
                        ChatMessage.MessageType.BRAND,
                        ChatMessage.MessageState.RECEIVED,
                        EncryptionVersion.NONE );

                // The -4 that serves as the request id and as the id suffix is also stored as the
                // server sequence.
                welcome.setServerSequence(-4);

                outer.conversationController.controller.messages.insertOrUpdateMessage(outer.targetId, welcome, true).execute();
            }
        }
    }

    /**
     * With a non-empty participantId, agent details are requested from the server. Otherwise, with a
     * dialog id, the conversation is looked up and onAgentDetails gets a null agent plus its open
     * flag. The callback is used only in the first branch.
     */
    private void sendUserUpdate(String brandId,String targetId,String participantId,String dialogId,boolean required,ResponseCallback<ExtendedMessage, Exception> callback) {
        // TextUtils.isEmpty treats null and "" alike, so a null participantId falls through to the
        // dialog-id branch.
        if (!TextUtils.isEmpty(participantId)) {
            new AgentDetailsRequest(controller,brandId,participantId,dialogId,required).setCallback(callback).execute();
        } else if (!TextUtils.isEmpty(dialogId)) {

            controller.conversations
                    .getConversationByDialogId(dialogId)
                    .setWorkerCallback(new DatabaseCommand.Callback<Conversation>() {
                        @Override
                        public void onResult(Conversation conversation) {
                            Logger.debug( TAG, "onResult: Calling agent details callback with null agent");
                            // The lookup must find a conversation, because it is dereferenced
                            // here.
                            controller.notifyAgentDetails(null, conversation.isOpen());
                        }
                    }).execute();
        } else {
            // When neither id is given, nothing is requested and the callback is never invoked.
            Logger.debug( TAG, "sendUpdateUserRequest: no dialog id");
        }
    }

    /**
     * Static, so it needs only a ChatController and no instance; it delegates to
     * conversations.markRead.
     */
    public static void markConversationRead(ChatController controller, final String dialogId) {
        controller.conversations.markRead(dialogId);
    }

    /**
     * Starts the two-step chain in WelcomeConversationCallback, and nothing is written when a
     * first message already exists.
     */
    public void createWelcomeConversation(final String targetId, final String welcomeText) {
        // Check if Welcome Message conversation is already inserted.
        controller.messages.isFirstMessageExists()
                .setWorkerCallback(new WelcomeConversationCallback(this, targetId, welcomeText))
                .execute();
    }

    /**
     * Writes without checking for an existing first message, and stamps all three rows with the
     * current time instead of placing them before the earliest message.
     */
    public void insertWelcomeConversation(final String targetId, final String welcomeText) {

        long timestamp = System.currentTimeMillis();
        // The message id is the timestamp plus the _-4 suffix, so a timestamp of 1000 gives
        // 1000_-4.
        String id = timestamp + "_-4";

        controller.conversations.insertConversation(targetId, targetId, "WELCOME_CONVERSATION_ID",
                -4L, timestamp);

        controller.dialogs.insertDialog(targetId, targetId, "WELCOME_CONVERSATION_ID",
                "KEY_WELCOME_DIALOG_ID", -4L, timestamp);

        ChatMessage welcome = new ChatMessage(null,
                welcomeText,
                timestamp,
                "KEY_WELCOME_DIALOG_ID",
                id,
                ChatMessage.MessageType.BRAND,
                ChatMessage.MessageState.RECEIVED,
                EncryptionVersion.NONE );

        welcome.setServerSequence(-4);

        controller.messages.insertOrUpdateMessage(targetId, welcome, true).execute();
    }

    /**
     * Looks up the dialog's tracker id first, then passes it with the other values to
     * conversations.addTtr and returns that call's result.
     */
    public long addTtrEntry(final String dialogId, final TtrType ttrType,
                            final long reqId, final long startTimeSeconds,
                            final long timestamp) {
        long trackerId;

        trackerId = controller.conversations.getTrackerId(dialogId);
        return controller.conversations.addTtr(dialogId, ttrType, reqId, startTimeSeconds, timestamp, trackerId);
    }

    /**
     * Calls loadParticipantInfo with a null callback, so the cached-user branch reports nothing.
     */
    public void addParticipants(final String brandId, final String targetId, final String[] participantIds,
                                final Participant.ParticipantType participantType, final String dialogId,final boolean required,final boolean forceServerCall) {

        loadParticipantInfo(brandId,targetId,participantIds,participantType,dialogId,required,forceServerCall,null);
    }

    public void loadParticipantInfo(final String brandId, final String targetId, final String[] participantIds, final Participant.ParticipantType participantType, final String dialogId, final boolean required, final boolean forceServerCall,final ResponseCallback<ExtendedMessage, Exception> callback) {
        // Each non-empty id gets its own asynchronous lookup. Null or empty ids are skipped
        // without a log, and an empty array does nothing.
        for (final String participantId: participantIds) {
            if (!TextUtils.isEmpty(participantId)) {
                controller.users.loadUserById(participantId)
                        .setWorkerCallback(new DatabaseCommand.Callback<ExtendedMessage>() {
                            @Override
                            public void onResult(ExtendedMessage participant) {
                                // On first sight, a placeholder with empty names is stored before
                                // the server request so the participant exists locally meanwhile.
                                if (participant == null) {
                                    participant = new ExtendedMessage("", "", participantType);
                                    participant.setUserId(participantId);
                                    controller.users.saveUser(participant);
                                    Logger.info(TAG, "First time bringing information for another participant that joined conversation " + dialogId);
                                    sendUserUpdate(brandId,targetId,participantId,dialogId,required,callback);
                                } else if (participant.isEmpty() || forceServerCall) {
                                    sendUserUpdate(brandId,targetId,participantId,dialogId,required,callback);
                                } else {
                                    // Only a usable cached user is reported straight away; in the
                                    // server branches the callback is handed to the request
                                    // instead.
                                    if (callback != null) {
                                        callback.onSuccess(participant);
                                    }
                                }
                            }
                        }).execute();
            }
        }
    }

    /**
     * Does the same tracker-id lookup as addTtrEntry, but updates the existing TTR entry through
     * updateTtr instead of adding a new one.
     */
    public void updateTtrType(final TtrType ttrType, final long reqId, final long timestamp,
                              final String dialogId) {
        Logger.debug(TAG, "update TTR type to - " + ttrType + ". EffectiveTTR = " + reqId);
        long trackerId = controller.conversations.getTrackerId(dialogId);

        controller.conversations.updateTtr(dialogId, ttrType, reqId, timestamp, trackerId);
    }

    /**
     * Acts only when isFirstMessageLast reports true, and a false result does nothing. For a
     * first-time conversation the duplicate first message is removed; otherwise a welcome message
     * built from conversationStart is written with the current time.
     */
    public void createWelcomeIfNeeded(final String brandId, final ConversationStart conversationStart) {
        controller.messages
                .isFirstMessageLast()
                .setWorkerCallback(new DatabaseCommand.Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean alreadyExists) {
                        if (alreadyExists) {
                            if (conversationStart.getType() == ConversationStart.Type.FIRST_TIME_CONVERSATION) {
                                controller.messages.removeDuplicateFirstMessage().execute();
                            } else {
                                // Insert Welcome Message into Conversation table.
                                long timestamp = System.currentTimeMillis();
                                String id = timestamp + "_-4";
                                // Here brandId fills both id arguments, where the other welcome
                                // paths pass targetId.
                                controller.conversations.insertConversation(brandId, brandId, "WELCOME_CONVERSATION_ID", -4L, timestamp);
                                controller.dialogs.insertDialog(brandId, brandId, "WELCOME_CONVERSATION_ID",
                                        "KEY_WELCOME_DIALOG_ID", -4L, timestamp);

                                ChatMessage welcome = new ChatMessage(null,
                                        conversationStart.getWelcomeMessage(),
                                        timestamp,
                                        "KEY_WELCOME_DIALOG_ID",
                                        id,
                                        ChatMessage.MessageType.BRAND,
                                        ChatMessage.MessageState.RECEIVED,
                                        EncryptionVersion.NONE );

                                welcome.setServerSequence(-4);

                                // Uses updateLastMessage, unlike the other welcome paths, which
                                // call insertOrUpdateMessage with a target id.
                                controller.messages.updateLastMessage(welcome).execute();
                            }
                        }
                    }
                })
                .execute();
    }
}
