package push;

/**
 * A messaging push: the brand it is for and the message it carries.
 */
public final class PushMessage {
    private final String brand;
    private final String message;

    public PushMessage(String brand, String message) {
        this.brand = brand;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
