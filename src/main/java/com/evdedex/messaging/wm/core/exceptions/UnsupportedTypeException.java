/*
 * Checked exception whose getMessage returns the constructor's text unchanged, including null.
 */
package com.evdedex.messaging.wm.core.exceptions;

public final class UnsupportedTypeException extends Exception {
    private final String message;

    public UnsupportedTypeException(String message) {
        this.message = message;
    }

    /**
     * Needed because the implicit no-argument super call leaves Throwable's own message null.
     */
    @Override
    public String getMessage() {
        return message;
    }
}
