package com.evdedex.messaging.exception;

/**
 * A file could not be prepared or shared.
 */
public class FileSharingException extends Exception {
    public FileSharingException(String message) {
        super(message);
    }
}
