package model;

/**
 * Who or what closed a conversation or dialog. Stored by ordinal, so the order stays.
 */
public enum CloseReason {
    AGENT,
    CONSUMER,
    SYSTEM,
    TIMEOUT
}
