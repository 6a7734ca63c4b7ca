// Stand-in for the Urban Airship push SDK, which no registry serves: the configuration the SDK took
// off with.
package com.urbanairship;

public final class AirshipConfigOptions {
    public final String appKey;

    AirshipConfigOptions(String appKey) {
        this.appKey = appKey;
    }
}
