// Stand-in for the Urban Airship push SDK, which no registry serves. It keeps the device's push
// channel id (made here instead of by Airship's server), the app key and the named user it is
// given (the named user goes to the log); its members have the names that the app's code calls.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class UAirship {
    /** The push channel. */
    public static final class Channel {
        private final String id = UUID.randomUUID().toString();

        /** The channel id. */
        public String G() {
            return id;
        }
    }

    /** The configuration the SDK took off with. */
    public static final class Options {
        /** The app key. */
        public final String a;

        Options(String appKey) {
            a = appKey;
        }
    }

    /** The user the device's pushes are addressed to. */
    public static final class NamedUser {
        /** Sets the user id. */
        public void J(String id) {
            Log.i("Airship", "named user " + id);
        }
    }

    private static UAirship shared;

    private final Application application;
    private final Options options;
    private final Channel channel = new Channel();
    private final NamedUser namedUser = new NamedUser();

    private UAirship(Application application, String appKey) {
        this.application = application;
        this.options = new Options(appKey);
    }

    public static void takeOff(Application application, String appKey) {
        shared = new UAirship(application, appKey);
    }

    /** The instance that took off. */
    public static UAirship J() {
        return shared;
    }

    /** The application context. */
    public static Context k() {
        return shared.application;
    }

    /** The push channel. */
    public Channel m() {
        return channel;
    }

    /** The configuration. */
    public Options f() {
        return options;
    }

    /** The named user. */
    public NamedUser p() {
        return namedUser;
    }
}
