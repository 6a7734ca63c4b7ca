// Stand-in for the Urban Airship push SDK, which no registry serves: the device's push channel,
// its id made here instead of by Airship's server.
package com.urbanairship.channel;

import java.util.UUID;

public final class AirshipChannel {
    private final String id = UUID.randomUUID().toString();

    public String getId() {
        return id;
    }
}
