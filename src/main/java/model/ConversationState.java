package model;

/**
 * A conversation's state, stored by ordinal in the conversations and dialogs tables. LOCKED is
 * the lowest, so "above LOCKED" means open or closed; CLOSE and OPEN share their ordinals with
 * ClosureState.
 */
public enum ConversationState {
    LOCKED,
    CLOSE,
    OPEN;

    public static ConversationState fromValue(int value) {
        return value >= 0 && value < values().length ? values()[value] : CLOSE;
    }
}
