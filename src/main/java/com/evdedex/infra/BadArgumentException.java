package com.evdedex.infra;

/**
 * An argument that the messaging SDK cannot use.
 */
public class BadArgumentException extends Exception {
    public BadArgumentException(String message) {
        super(message);
    }
}
