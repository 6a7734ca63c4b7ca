package model;

/**
 * A dialog's state, stored by ordinal in the dialogs table with the same ordinals as
 * ConversationState (PENDING where a conversation is LOCKED).
 */
public enum ClosureState {
    PENDING,
    CLOSE,
    OPEN;

    public static ClosureState fromConversationState(ConversationState state) {
        return state == null ? null : values()[state.ordinal()];
    }
}
