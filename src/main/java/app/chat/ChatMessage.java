/*
 * Wraps a common chat message with a type and a delivery state, and derives display text from the
 * type: form messages are parsed as JSON for their title, and structured content gets a generic
 * string. The nested MessageType maps an incoming event's content category and file extension to a
 * type, and static predicates sort types into agent, consumer, masked, image, system and resolved
 * groups. MessageState relies on declaration order, which canTransitionTo compares and
 * diffToBundle ships as an ordinal. diffToBundle merges a newer copy of the same message into this
 * one and reports selected changes in an Android Bundle.
 */
package app.chat;

import android.os.Bundle;
import android.text.TextUtils;

import app.common.EncryptionVersion;
import app.resources2.ApiClientHolder;
import chat.BaseMessage;
import content.FileContent;
import content.MessageContent;
import events.IncomingEvent;
import files.FileExtensions;
import logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import participant.ContentCategory;
import participant.SenderRoles.Role;
import app.R;

/**
 * "Decorate" common chat message fields with MessageType and MessageState.
 */

public class ChatMessage extends BaseMessage
{
    /**
     * Chooses how getTextWithPrefix and getPreviewText read the text; diffToBundle replaces it
     * from the newer message.
     */
    private MessageType type;
    /**
     * setMessageState and diffToBundle assign this directly without consulting
     * MessageState.canTransitionTo, so callers that need ordered transitions must check it first.
     */
    private MessageState state;

    /**
     * Sets the common fields and the two enums only; content type and server sequence are not
     * assigned here.
     */
    public ChatMessage(String originatorId, String text, long timestamp,
            String dialogId, String eventId, MessageType type, MessageState state,
            EncryptionVersion encryptionVersion)
    {
        super(originatorId, text, timestamp, dialogId, eventId, encryptionVersion);

        this.type = type;
        this.state = state;
    }

    public ChatMessage(String originatorId, String text, long timestamp,
        String dialogId, String eventId, MessageType type, MessageState state,
        int serverSequence, String contentType, EncryptionVersion encryptionVersion)
    {
        // The content type and server sequence are applied after the shorter constructor has set
        // the common fields.
        this(originatorId, text, timestamp, dialogId, eventId, type, state, encryptionVersion);

        setContentType(contentType);
        setServerSequence(serverSequence);
    }

    /**
     * @param telemetryEventType text appended to the form title
     * @return the form title followed by the given text for forms, empty for structured
     * content, otherwise the message text
     */
    public String getTextWithPrefix(String telemetryEventType)
    {
        // With type AGENT_FORM, a title of "Survey" and the argument "shown", the result is
        // "Survey. shown".
        try
        {
            switch (type)
            {
                case AGENT_FORM:
                    return new JSONObject(getText()).getString("title") + ". " + telemetryEventType;

                // Structured content has no plain text to prefix, so an empty string is returned.
                case AGENT_STRUCTURED_CONTENT:
                    return "";
                default:
                    return getText();
            }
        }
        catch (JSONException e)
        {
            // Text that is not JSON or has no title lands here; the trace is printed and the raw
            // text is returned below.
            e.printStackTrace();
        }

        return getText();
    }

    /**
     * Returns the form title, the localized new-message string for structured content or for image
     * and document messages with empty text, and the raw text otherwise or when form JSON fails to
     * parse.
     */
    public String getPreviewText()
    {
        try
        {
            switch (type)
            {
                case AGENT_FORM:
                    return new JSONObject(getText()).getString("title");
                case AGENT_STRUCTURED_CONTENT:
                    // Needs ApiClientHolder.instance to hold an application context before this
                    // runs.
                    return ApiClientHolder.instance.getApplicationContext().getString(R.string.lp_new_message);
                case AGENT_IMAGE:
                case AGENT_DOCUMENT:
                    return getText().isEmpty() ?
                        ApiClientHolder.instance.getApplicationContext().getString(R.string.lp_new_message) : getText();
                default:
                    return getText();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return getText();
    }

    public MessageState getMessageState()
    {
        return state;
    }

    public MessageType getMessageType()
    {
        return type;
    }

    /**
     * True only for a resolved type whose details differ; TextUtils.equals treats two nulls as
     * equal, so null against null counts as unchanged.
     */
    public boolean isResolvedChangedFrom(String resolvedDetails)
    {
        boolean isResolved = (getMessageType() == MessageType.SYSTEM_RESOLVED
            || getMessageType() == MessageType.SYSTEM_DIALOG_RESOLVED);
        return isResolved && !TextUtils.equals(getDetails(), resolvedDetails);
    }

    public void setMessageState(MessageState state)
    {
        this.state = state;
    }

    public void setMessageType(MessageType type)
    {
        this.type = type;
    }

    @Override
    public String toString()
    {
        return "[" + super.toString() + "\n" + "MessageType " + type + "\n" + "MessageState "
            + state + "]";
    }

    /**
     * Compare this message with the passed-in message, copy its values into this message
     * and place the changed state, server sequence and dialog id in a bundle.
     * @param message the newer message to compare with this message.
     * @return the bundle of changes.
     */
    public Bundle diffToBundle(ChatMessage message)
    {
        // Keys are added only for values that changed, so an empty bundle means state, server
        // sequence and dialog id all matched.
        Bundle changes = new Bundle();

        // The bundle carries the ordinal, so readers decode it by declaration order; moving from
        // SENT to READ stores 3.
        if (state != message.getMessageState()) {
            state = message.getMessageState();
            changes.putInt("EXTRA_MESSAGE_STATE", state.ordinal());
        }

        // Put with putLong, so readers must fetch it with getLong.
        if (getServerSequence() != message.getServerSequence()) {
            setServerSequence(message.getServerSequence());
            changes.putLong("EXTRA_SERVER_SEQUENCE", getServerSequence());
        }

        if (!TextUtils.equals(getDialogId(), message.getDialogId())) {
            setDialogId(message.getDialogId());
            changes.putString("EXTRA_DIALOG_ID", getDialogId());
        }

        // The remaining attributes are copied without being added to the bundle.

        if (!TextUtils.equals(getEventId(), message.getEventId())) {
            setEventId(message.getEventId());
        }

        // Metadata, type and originator are overwritten even when equal and are never reported in
        // the bundle.
        setMetadata(message.getMetadata());
        setMessageType(message.getMessageType());
        setOriginatorId(message.getOriginatorId());

        return changes;
    }

    /**
     * Groups come from the explicit predicates below, not the name prefix: LOADING counts as a
     * consumer type, and AGENT_QUICK_REPLIES and UNREAD_INDICATOR belong to no group.
     */
    public enum MessageType
    {
        SYSTEM_RESOLVED,
        SYSTEM_DIALOG_RESOLVED,
        SYSTEM_MASKED,

        LOADING,
        UNREAD_INDICATOR,
        CONTROLLER_SYSTEM,

        BRAND,
        CONSUMER,
        CONSUMER_URL,
        CONSUMER_FORM,
        CONSUMER_MASKED,
        CONSUMER_IMAGE,
        CONSUMER_IMAGE_MASKED,
        CONSUMER_URL_MASKED,
        CONSUMER_VOICE,

        AGENT,
        AGENT_URL,
        AGENT_IMAGE,
        AGENT_DOCUMENT,
        AGENT_FORM,
        AGENT_STRUCTURED_CONTENT,

        AGENT_IS_TYPING_INDICATOR,
        AGENT_QUICK_REPLIES;

        /**
         * Returns null when the content is not a FileContent or the extension is in none of the
         * three lists, and callers substitute a default. The extension is the lower-cased text
         * after the last dot, so "Scan.Final.PDF" gives "pdf" and a name without a dot gives "".
         */
        private static MessageType getFileContentType(IncomingEvent event)
        {
            MessageType messageType = null;

            MessageContent content = event.payload.content;
            if (content instanceof FileContent)
            {
                String fileName = ((FileContent) content).getFileName();
                String fileExtension = "";
                int position = fileName.lastIndexOf('.');

                if (position >= 0)
                {
                    fileExtension = fileName.substring(position + 1).toLowerCase();
                }
                Logger.debug("MessagingChatMessage", "getMessageContentTypeForConsumer: file extension: "
                    + fileExtension);

                // Image is tested before document and voice, so an extension listed in several
                // sets takes the first match.
                if (FileExtensions.getImageExtensions().contains(fileExtension))
                {
                    // Only images depend on the sender role; documents always map to
                    // AGENT_DOCUMENT and voice files to CONSUMER_VOICE.
                    boolean isFromConsumer = (Role.CONSUMER == event.sender.role);
                    messageType = isFromConsumer ? CONSUMER_IMAGE : AGENT_IMAGE;
                }
                else if (FileExtensions.getDocumentExtensions().contains(fileExtension))
                {
                    messageType = AGENT_DOCUMENT;
                }
                else if (FileExtensions.getVoiceExtensions().contains(fileExtension))
                {
                    messageType = CONSUMER_VOICE;
                }
            }
            return messageType;
        }

        /**
         * Defaults to AGENT; form invitations become AGENT_FORM, while hosted files and plain or
         * HTML text go through the file check and fall back to AGENT on null. Other categories
         * keep AGENT.
         */
        public static MessageType getAgentContentType(IncomingEvent event, ContentCategory contentCategory)
        {
            MessageType messageType = AGENT;

            switch (contentCategory)
            {
                case forms_secure_invitation:
                    messageType = AGENT_FORM;
                    break;
                case hosted_file:
                case text_plain:
                case text_html:
                    messageType = getFileContentType(event);
                    if (messageType == null)
                    {
                        Logger.warn("MessagingChatMessage", "getMessageContentTypeForAgent: file extension not "
                            + "recognized. Return Agent type");
                        messageType = AGENT;
                    }

                    break;
            }
            return messageType;
        }

        /**
         * Defaults to CONSUMER; form submissions become CONSUMER_FORM, and only hosted_file
         * consults the extension, so the file check's sender-independent results such as
         * AGENT_DOCUMENT can come back here.
         */
        public static MessageType getConsumerContentType(IncomingEvent event, ContentCategory contentCategory)
        {
            MessageType messageType = CONSUMER;

            switch (contentCategory)
            {
                case forms_secure_submission:
                    messageType = CONSUMER_FORM;
                    break;
                case hosted_file:
                    messageType = getFileContentType(event);
                    if (messageType == null)
                    {
                        Logger.warn("MessagingChatMessage", "getMessageContentTypeForConsumer: file extension not "
                            + "recognized. Return CONSUMER type");
                        messageType = CONSUMER;
                    }

                    break;
            }
            return messageType;
        }

        public static boolean isAgentType(MessageType messageType)
        {
            return AGENT == messageType ||
                AGENT_URL == messageType ||
                AGENT_FORM == messageType ||
                AGENT_STRUCTURED_CONTENT == messageType ||
                AGENT_IS_TYPING_INDICATOR == messageType ||
                AGENT_DOCUMENT == messageType ||
                AGENT_IMAGE == messageType;
        }

        public static boolean isConsumerType(MessageType messageType)
        {
            return CONSUMER == messageType ||
                CONSUMER_MASKED == messageType ||
                LOADING == messageType ||
                CONSUMER_IMAGE == messageType ||
                CONSUMER_IMAGE_MASKED == messageType ||
                CONSUMER_URL == messageType ||
                CONSUMER_URL_MASKED == messageType ||
                CONSUMER_FORM == messageType ||
                CONSUMER_VOICE == messageType;
        }

        public static boolean isMaskedConsumerType(MessageType messageType)
        {
            return CONSUMER_MASKED == messageType ||
                CONSUMER_IMAGE_MASKED == messageType ||
                CONSUMER_URL_MASKED == messageType;
        }

        public static boolean isImageType(MessageType messageType)
        {
            return CONSUMER_IMAGE == messageType ||
                CONSUMER_IMAGE_MASKED == messageType ||
                AGENT_IMAGE == messageType;
        }

        public static boolean isSystemType(MessageType messageType)
        {
            return SYSTEM_RESOLVED == messageType ||
                SYSTEM_DIALOG_RESOLVED == messageType ||
                SYSTEM_MASKED == messageType ||
                BRAND == messageType ||
                CONTROLLER_SYSTEM == messageType;
        }

        public static boolean isResolvedType(MessageType messageType)
        {
            return SYSTEM_RESOLVED == messageType ||
                SYSTEM_DIALOG_RESOLVED == messageType;
        }
    }

    /**
     * Declaration order is part of the contract, because canTransitionTo compares ordinals and
     * diffToBundle sends them, so reordering constants changes both.
     */
    public enum MessageState
    {
        PENDING,
        SENT,
        RECEIVED,
        READ,
        ERROR,
        QUEUED,
        VIEWED,
        SUBMITTED,
        EXPIRED;

        /**
         * PENDING and ERROR may move anywhere, QUEUED anywhere but PENDING, and every other state
         * only to a later-declared state other than QUEUED. So SENT to READ (1 to 3) passes, READ
         * to SENT and READ to READ fail, and READ to QUEUED fails even though QUEUED comes later.
         */
        public static boolean canTransitionTo(MessageState currentState, MessageState nextState)
        {
            return currentState == PENDING || currentState == ERROR ||
                (currentState == QUEUED && nextState != PENDING) ||
                // This works because of the declaration order
                (nextState.ordinal() > currentState.ordinal() && nextState != QUEUED);
        }

        public boolean isReceived()
        {
            return this == RECEIVED;
        }
    }
}
