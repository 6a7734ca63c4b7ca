package model;

/**
 * The satisfaction survey of a conversation.
 */
public class Csat {
    public enum Status {
        NO_VALUE;

        public static Status fromValue(int value) {
            return value >= 0 && value < values().length ? values()[value] : NO_VALUE;
        }
    }
}
