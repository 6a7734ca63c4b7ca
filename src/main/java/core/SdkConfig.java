/*
 * Holds the initialization properties that the messaging core runs with and reads the brand from
 * them.
 */
package core;

import android.os.Bundle;

import sdkapi.InitLivePersonProperties;

/**
 * The configuration the messaging core runs with.
 */
public final class SdkConfig {
    private final InitLivePersonProperties properties;

    public SdkConfig(InitLivePersonProperties properties, String sdkVersion, Bundle settings) {
        this.properties = properties;
    }

    public InitLivePersonProperties getProperties() {
        return properties;
    }

    /**
     * The brand is read from the properties on each call, so a null properties object throws here.
     */
    public String getBrand() {
        return properties.getBrand();
    }
}
