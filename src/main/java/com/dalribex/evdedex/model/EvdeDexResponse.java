/*
 * Holds the identity server's reply to messaging authorization: a status, token, error code and
 * redirect URL, and attributes carrying the issuer and a list of Sdes. The class declares only
 * getters, so every value, the nested Attributes included, stays null until code outside it fills
 * the fields.
 */
package com.dalribex.evdedex.model;

import java.util.List;

/**
 * The identity server's answer to the messaging authorization.
 */
public final class EvdeDexResponse {
    public static final class Attributes {
        private String issuer;
        private List<Sdes> sdes;

        public String getIssuer() {
            return issuer;
        }

        public List<Sdes> getSdes() {
            return sdes;
        }
    }

    private String status;
    private String token;
    private String errorCode;
    private String redirectUrl;
    private Attributes attributes;

    public String getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public Attributes getAttributes() {
        return attributes;
    }
}
