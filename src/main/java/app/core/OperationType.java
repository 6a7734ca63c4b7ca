package app.core;

/**
 * The messaging operations, named in the errors they report.
 */
public enum OperationType {
    CONVERSATION_SYNC,
    DIALOG_SYNC,
    AGENT_SYNC,
    CONVERSATION_UPDATE,
    TASK,
    AGENT,
    MESSAGE_LOAD,
    QUERY_MESSAGES
}
