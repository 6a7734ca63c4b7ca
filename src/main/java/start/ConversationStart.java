package start;

/**
 * How a conversation screen starts: the consumer's first conversation with the brand or a
 * returning one, with the brand's welcome message.
 */
public class ConversationStart {
    public enum Type {
        FIRST_TIME_CONVERSATION,
        RETURNING_CONVERSATION
    }

    private final Type type;
    private final String welcomeMessage;

    public ConversationStart(Type type, String welcomeMessage) {
        this.type = type;
        this.welcomeMessage = welcomeMessage;
    }

    public Type getType() {
        return type;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }
}
