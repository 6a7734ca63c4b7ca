package com.dalribex.login.model;

/**
 * The PIN server's answer to an authentication or session check.
 */
public final class AuthenticationDetails {
    private String authenticationStatus;

    public String getAuthenticationStatus() {
        return authenticationStatus;
    }
}
