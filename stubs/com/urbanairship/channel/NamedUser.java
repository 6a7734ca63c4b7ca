// Stand-in for the Urban Airship push SDK, which no registry serves: the user the device's pushes
// are addressed to. The id it is given goes to the log.
package com.urbanairship.channel;

import android.util.Log;

public final class NamedUser {
    public void setId(String id) {
        Log.i("Airship", "named user " + id);
    }
}
