/*
 * Turns messaging connection events into broadcasts for the host app. Each method sends one action
 * string, and some attach a Bundle of extras under keys the host reads. The class holds no state,
 * so its methods may be called in any order and from any instance.
 */
package core;

import android.os.Bundle;

import app.chat.FailureReason;
import app.common.BroadcastSender;

/**
 * What the messaging connection tells the host app, sent as the local broadcasts that the host
 * listens for.
 */
public final class HostCallback {
    /**
     * Sent with no extras; the action alone tells the host that the token expired.
     */
    public void onTokenExpired() {
        BroadcastSender.sendBroadcast("LP_ON_TOKEN_EXPIRED_INTENT_ACTION");
    }

    public void onConnectionUpdated(boolean isConnected) {
        Bundle extras = new Bundle();
        // The host reads the connection state from this boolean extra.
        extras.putBoolean("LP_IS_CONNECTED_INTENT_BOOLEAN_EXTRA", isConnected);
        BroadcastSender.sendBroadcastWithExtras("LP_ON_CONNECTION_CHANGED_INTENT_ACTION", extras);
    }

    public void onOffHoursChanged(boolean isOffHours) {
        Bundle extras = new Bundle();
        extras.putBoolean("LP_IS_OFF_HOURS_INTENT_BOOLEAN_EXTRA", isOffHours);
        BroadcastSender.sendBroadcastWithExtras("LP_ON_OFF_HOURS_CHANGED_INTENT_ACTION", extras);
    }

    public void onUserExpired() {
        BroadcastSender.sendBroadcast("LP_ON_USER_EXPIRED_INTENT_ACTION");
    }

    public void onConnectionError(FailureReason reason, String details) {
        Bundle extras = new Bundle();
        // The reason travels as its enum constant's name, so the host compares strings, and a null
        // reason makes name() throw.
        extras.putString("LP_ERROR_TYPE_INTENT_EXTRA", reason.name());
        extras.putString("LP_ERROR_MESSAGE_INTENT_EXTRA", details);
        BroadcastSender.sendBroadcastWithExtras("LP_ON_ERROR_INTENT_ACTION", extras);
    }
}
