package model;

/**
 * How soon the consumer asks for an answer. Stored by ordinal, so the order stays.
 */
public enum TtrType {
    NORMAL,
    URGENT
}
