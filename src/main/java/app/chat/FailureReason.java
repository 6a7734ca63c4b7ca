package app.chat;

/**
 * Why the messaging connection could not be made.
 */
public enum FailureReason {
    OPEN_SOCKET,
    INVALID_CERTIFICATE,
    IDP,
    USER_EXPIRED
}
