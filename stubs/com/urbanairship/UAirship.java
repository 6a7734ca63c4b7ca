// Stand-in for the Urban Airship push SDK, which no registry serves. It keeps the device's push
// channel id (made here instead of by Airship's server), the app key and the named user it is
// given (the named user goes to the log), and hands the pushes delivered to it to the app's
// listener; its members have the names that the app's code calls.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.urbanairship.push.PushMessage;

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

    /** What the app hands the pushes to. */
    public interface PushListener {
        /** A push arrived, or one of its notification's action buttons (id and value) was tapped. */
        void onPush(PushMessage message, String actionId, String actionValue);

        /** Its notification was tapped. */
        void onNotificationOpened(PushMessage message);
    }

    private static UAirship shared;

    private final Application application;
    private final Options options;
    private final Channel channel = new Channel();
    private final NamedUser namedUser = new NamedUser();
    private PushListener pushListener;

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

    /** Sets the listener that the pushes are handed to. */
    public void setPushListener(PushListener listener) {
        pushListener = listener;
    }

    /**
     * Delivers a push as the push service and the system would: it arrives, then the user taps its
     * notification, or the action button with the given id and value.
     */
    public void deliver(Bundle push, String actionId, String actionValue) {
        PushMessage message = new PushMessage(push);
        pushListener.onPush(message, null, null);
        if (actionId == null) {
            pushListener.onNotificationOpened(message);
        } else {
            pushListener.onPush(message, actionId, actionValue);
        }
    }
}
