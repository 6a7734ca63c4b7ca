package actions;

/**
 * The conversation that a "publishText" action sends its text into, as the consumer's message to
 * the brand: the conversation screen implements it (its activity, or a context wrapping it, is
 * the context the structured content is built with).
 */
public interface TextPublisher {
    void publishText(String containerId, String text);
}
