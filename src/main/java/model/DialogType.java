package model;

/**
 * The kind of a dialog within a conversation.
 */
public enum DialogType {
    MAIN,
    POST_SURVEY;

    public static DialogType fromValue(String value) {
        return POST_SURVEY.name().equals(value) ? POST_SURVEY : MAIN;
    }
}
