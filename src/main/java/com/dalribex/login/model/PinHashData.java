/*
 * Collects the values a PIN request sends and turns them into a map of field names to values.
 * Values are set on the nested Builder and copied into a final instance by build, and toFieldMap
 * then keeps only the values that were set.
 */
package com.dalribex.login.model;

import java.util.HashMap;
import java.util.Map;

/**
 * What a PIN request sends: as a JSON body, or as form fields.
 */
public final class PinHashData {
    private final String sessionInfo;
    private final String pin;
    private final String applicationId;
    private final String deviceId;
    private final String product;
    private final String redirectMethod;
    private final String username;

    /**
     * Copies the builder's values, so later builder calls do not change an instance already built.
     */
    private PinHashData(Builder builder) {
        sessionInfo = builder.sessionInfo;
        pin = builder.pin;
        applicationId = builder.applicationId;
        deviceId = builder.deviceId;
        product = builder.product;
        redirectMethod = builder.redirectMethod;
        username = builder.username;
    }

    /**
     * The values that are set, by their field names.
     */
    public Map<String, Object> toFieldMap() {
        // A HashMap, so entry order is not defined; for example, a builder given only pin and
        // deviceId yields a map with just those two entries.
        Map<String, Object> fields = new HashMap<>();
        put(fields, "sessionInfo", sessionInfo);
        put(fields, "pin", pin);
        put(fields, "applicationId", applicationId);
        put(fields, "deviceId", deviceId);
        put(fields, "product", product);
        put(fields, "redirectMethod", redirectMethod);
        put(fields, "username", username);
        return fields;
    }

    private static void put(Map<String, Object> fields, String name, String value) {
        // Nulls are skipped, so an unset value is absent from the map rather than present as null.
        if (value != null) {
            fields.put(name, value);
        }
    }

    /**
     * Each setter overwrites the previous value and returns the same builder, so the last call for
     * a field wins; build may be called more than once and makes a new instance each time.
     */
    public static final class Builder {
        private String sessionInfo;
        private String pin;
        private String applicationId;
        private String deviceId;
        private String product;
        private String redirectMethod;
        private String username;

        public Builder sessionInfo(String sessionInfo) {
            this.sessionInfo = sessionInfo;
            return this;
        }

        public Builder pin(String pin) {
            this.pin = pin;
            return this;
        }

        public Builder applicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder product(String product) {
            this.product = product;
            return this;
        }

        public Builder redirectMethod(String redirectMethod) {
            this.redirectMethod = redirectMethod;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public PinHashData build() {
            return new PinHashData(this);
        }
    }
}
