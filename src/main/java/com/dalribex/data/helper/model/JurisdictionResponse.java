package com.dalribex.data.helper.model;

/**
 * The jurisdiction lookup's answer: the user's jurisdiction, the site to start on, and where the
 * user is.
 */
public final class JurisdictionResponse {
    public static final class UserContext {
        private String countryCode;
        private String jurisdiction;

        public String getCountryCode() {
            return countryCode;
        }

        public String getJurisdiction() {
            return jurisdiction;
        }
    }

    private String jurisdiction;
    private String productionUri;
    private UserContext userContext;

    public String getJurisdiction() {
        return jurisdiction;
    }

    public String getProductionUri() {
        return productionUri;
    }

    public UserContext getUserContext() {
        return userContext;
    }
}
