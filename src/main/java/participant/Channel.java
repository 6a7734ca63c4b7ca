package participant;

/**
 * The channel a dialog runs on.
 */
public final class Channel {
    public enum Type {
        MESSAGING;

        public static Type fromValue(String value) {
            return MESSAGING;
        }
    }
}
