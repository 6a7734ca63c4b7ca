/*
 * parse walks the array and turns each object into an IncomingEvent through parseEvent. parseEvent
 * reads the header fields with optional lookups that have defaults, then the payload. The content
 * is chosen first by the event type and then by the category in parseContent. A missing payload or
 * type stops the whole parse with an exception, and no partial list is returned.
 */
package app.messaging.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.model.MessageEventStatus;
import content.FileContent;
import content.FormInvitationContent;
import content.FormSubmissionContent;
import content.MessageContent;
import events.IncomingEvent;
import participant.ContentCategory;
import participant.SenderRoles;

/**
 * Reads messaging events from their JSON, as the socket's notifications and the history service
 * send them: {eventId, dialogId, sequenceNumber, timestamp, senderId, sender: {role}, payload:
 * {type, category, content, status, sequenceNumbers, quickReplies}}. The content is read by the
 * category: a file, a secure form invitation, a form submission or rich content (the JSON itself,
 * which the submission's bubble and the structured content read) or text.
 */
public class MessageParser {
    private final JSONArray messages;

    public MessageParser(JSONArray messages) {
        this.messages = messages;
    }

    public ArrayList<IncomingEvent> parse() throws JSONException {
        ArrayList<IncomingEvent> events = new ArrayList<>();
        // Checking for null inside the loop condition makes a null array yield an empty list.
        for (int i = 0; messages != null && i < messages.length(); i++) {
            events.add(parseEvent(messages.getJSONObject(i)));
        }
        return events;
    }

    private static IncomingEvent parseEvent(JSONObject json) throws JSONException {
        IncomingEvent event = new IncomingEvent();
        event.eventId = json.optString("eventId", null);
        event.dialogId = json.optString("dialogId", null);
        // An absent sequenceNumber becomes -1 and an absent timestamp becomes 0.
        event.sequenceNumber = json.optInt("sequenceNumber", -1);
        event.timestamp = json.optLong("timestamp");
        event.senderId = json.optString("senderId", null);
        event.sender = new IncomingEvent.Sender();
        // Without a sender object, fromValue gets null; with a sender that has no role, it gets an
        // empty string.
        event.sender.role = SenderRoles.Role.fromValue(json.optJSONObject("sender") == null ? null
                : json.getJSONObject("sender").optString("role"));
        // The payload and its type are required: getJSONObject throws JSONException when the
        // payload is absent, and valueOf throws IllegalArgumentException for a type name that is
        // not an IncomingEvent.Type constant.
        JSONObject payload = json.getJSONObject("payload");
        event.payload = new IncomingEvent.Payload();
        event.payload.type = IncomingEvent.Type.valueOf(payload.getString("type"));
        event.payload.category = payload.optString("category", null);
        // The status is set only when the key is present; otherwise the field keeps whatever
        // IncomingEvent starts it with.
        if (payload.has("status")) {
            event.payload.status = MessageEventStatus.valueOf(payload.getString("status"));
        }
        JSONArray sequences = payload.optJSONArray("sequenceNumbers");
        if (sequences != null) {
            // For example, [3, 4] becomes int[]{3, 4}; getInt throws when an element is not a
            // number.
            event.payload.sequenceNumbers = new int[sequences.length()];
            for (int i = 0; i < sequences.length(); i++) {
                event.payload.sequenceNumbers[i] = sequences.getInt(i);
            }
        }
        Object quickReplies = payload.opt("quickReplies");
        // Quick replies are kept as JSON text whatever their JSON type, so an object becomes its
        // serialized string.
        event.payload.quickReplies = quickReplies == null ? null : quickReplies.toString();
        JSONObject content = payload.optJSONObject("content");
        if (content != null) {
            // A RichContentEvent keeps the whole content as JSON text whatever its category; other
            // event types are read by category.
            event.payload.content = event.payload.type == IncomingEvent.Type.RichContentEvent
                    ? new MessageContent(content.toString()) : parseContent(ContentCategory.parse(event.payload.category), content);
        }
        return event;
    }

    /**
     * Any category other than the three named cases falls to text, which is empty when the content
     * has no text field.
     */
    private static MessageContent parseContent(ContentCategory category, JSONObject content) {
        switch (category) {
            case hosted_file:
                // The caption, file name and file type default to an empty string, while the
                // preview and relative path stay null when absent.
                return new FileContent(content.optString("caption"), content.optString("fileName"), content.optString("fileType"),
                        content.optString("preview", null), content.optString("relativePath", null));
            case forms_secure_invitation:
                return new FormInvitationContent(content.optString("title"), content.optString("invitationId"),
                        content.optString("formId"), content.optString("lang"));
            case forms_secure_submission:
                // The submission keeps the full content JSON next to the ids read out of it.
                return new FormSubmissionContent(content.toString(), content.optString("invitationId"),
                        content.optString("submissionId"));
            default:
                return new MessageContent(content.optString("text"));
        }
    }
}
