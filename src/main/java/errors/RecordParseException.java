package errors;

/**
 * A history record that cannot be read.
 */
public class RecordParseException extends Exception {
    public RecordParseException(String message) {
        super(message);
    }
}
