// Stand-in for the Urban Airship push SDK, which no registry serves. It keeps the device's push
// channel id (made here instead of by Airship's server), the app key and the named user it is
// given (the named user goes to the log), and hands the pushes delivered to it to the app's
// listener; its members have the names that the app's code calls.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.channel.NamedUser;
import com.urbanairship.push.PushMessage;

public class UAirship {
    /** What the app hands the pushes to. */
    public interface PushListener {
        /** A push arrived, or one of its notification's action buttons (id and value) was tapped. */
        void onPush(PushMessage message, String actionId, String actionValue);

        /** Its notification was tapped. */
        void onNotificationOpened(PushMessage message);
    }

    private static UAirship shared;

    private final Application application;
    private final AirshipConfigOptions options;
    private final AirshipChannel channel = new AirshipChannel();
    private final NamedUser namedUser = new NamedUser();
    private PushListener pushListener;

    private UAirship(Application application, String appKey) {
        this.application = application;
        this.options = new AirshipConfigOptions(appKey);
    }

    public static void takeOff(Application application, String appKey) {
        shared = new UAirship(application, appKey);
    }

    /** The instance that took off. */
    public static UAirship shared() {
        return shared;
    }

    public static Context getApplicationContext() {
        return shared.application;
    }

    public AirshipChannel getChannel() {
        return channel;
    }

    /** The configuration. */
    public AirshipConfigOptions getAirshipConfigOptions() {
        return options;
    }

    public NamedUser getNamedUser() {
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
