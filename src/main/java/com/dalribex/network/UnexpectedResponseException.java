package com.dalribex.network;

import java.io.IOException;

import retrofit2.Response;

/**
 * A server answered with an HTTP code the app does not expect.
 */
public final class UnexpectedResponseException extends IOException {
    public UnexpectedResponseException(Response<?> response) {
        super("Unexpected response: " + response.code() + " from " + response.raw().request().url());
    }
}
