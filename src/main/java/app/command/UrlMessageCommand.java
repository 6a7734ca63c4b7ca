/*
 * Sends like SimpleSendCommand but builds a SessionConfig request that also carries the original
 * text recovered from the stored message JSON.
 */
package app.command;

import org.json.JSONObject;

import app.common.MaskedMessage;

import logging.Logger;

import app.core.ChatController;

import app.requests.SessionConfig;

public class UrlMessageCommand extends SimpleSendCommand {
    private static final String TAG = UrlMessageCommand.class.getSimpleName();

    public UrlMessageCommand(final ChatController controller, final String eventId, final String targetId, final String dialogId, final MaskedMessage message) {
        super(controller, eventId, targetId, dialogId, message);
    }

    @Override
    protected SessionConfig createRequest(final ChatController controller, final String targetId, final String dialogId, final String conversationId, final String message, final String clientSideId) {
        final SessionConfig request = new SessionConfig(controller, targetId, dialogId, conversationId, message, clientSideId);
        // maskedMessage is the inherited field, so the original text comes from its database form,
        // not from the message argument.
        request.setOriginalMessage(extractOriginalMessage(maskedMessage.getDbMessage()));
        return request;
    }

    /**
     * Reads message_with_url.original_message, so {"message_with_url":{"original_message":"hi"}}
     * yields "hi"; any parse failure or missing key logs an error and returns the input string
     * unchanged.
     */
    private String extractOriginalMessage(final String message) {
        final String result;
        try {
            final JSONObject json = new JSONObject(message);
            final JSONObject plainMessage = json.getJSONObject("message_with_url");
            result = plainMessage.getString("original_message");
        } catch (Exception e) {
            Logger.error(TAG, " cannot parse json");
            return message;
        }

        return result;
    }

}
