package app.model;

/**
 * The statuses a message event reports about the messages it names.
 */
public enum MessageEventStatus {
    ACCEPT,
    VIEWED,
    SUBMITTED,
    READ,
    ACTION,
    ERROR,
    ABORTED
}
