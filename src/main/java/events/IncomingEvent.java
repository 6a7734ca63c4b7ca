package events;

import app.model.MessageEventStatus;
import content.MessageContent;
import participant.SenderRoles;

/**
 * One messaging event of a dialog, as the server sends it: a message (content or rich content)
 * or the statuses of earlier messages, with its sender, time and sequence.
 */
public class IncomingEvent {
    public enum Type {
        ContentEvent,
        RichContentEvent,
        AcceptStatusEvent
    }

    public static class Sender {
        public SenderRoles.Role role;
    }

    public static class Payload {
        public Type type;
        public String category;
        public MessageContent content;
        public MessageEventStatus status;
        public int[] sequenceNumbers;
        public String quickReplies;
    }

    public String eventId;
    public String dialogId;
    public int sequenceNumber;
    public long timestamp;
    public String senderId;
    public Sender sender;
    public Payload payload;
}
