package com.dalribex.network;

import java.io.IOException;

/**
 * A server answered with a status the app does not know.
 */
public final class UnexpectedStatusException extends IOException {
    public UnexpectedStatusException(String status) {
        super("Unexpected status: " + status);
    }
}
