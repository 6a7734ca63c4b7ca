package app.messaging;

/**
 * Where a conversation's data came from: the messaging socket or the history service.
 */
public final class MessageSource {
    public enum Kind {
        UMS,
        INCA
    }
}
