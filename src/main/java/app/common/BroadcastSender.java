package app.common;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import logging.Logger;
import app.resources2.ApiClientHolder;

/**
 * Class for sending broadcasts between components within the application.
 * <p>Provides methods to send simple broadcasts or broadcasts with extras.</p>
 */
public class BroadcastSender {

    /**
     * Log tag used to track logs.
     */
    private static final String logTag = "BroadcastSender";


    /**
     * Sends a simple broadcast with the given action.
     *
     * @param action The action of the broadcast (e.g., "ACTION_EXAMPLE").
     */
    public static void sendBroadcast(String action) {
        // Sending failures are logged and never reach the caller.
        final Intent intent = new Intent(action);
        try {
            LocalBroadcastManager.getInstance(ApiClientHolder.instance.getApplicationContext()).sendBroadcast(intent);
        } catch (Exception e) {
            Logger.error(logTag, "Failed to send broadcast with action: " + action + ". And Reason is: " + e);
        }
    }

    /**
     * Sends a broadcast with the given action and extras.
     *
     * @param action The action of the broadcast (e.g., "ACTION_EXAMPLE").
     * @param extras A {@link Bundle} containing extra data to be passed in the broadcast.
     */
    public static void sendBroadcastWithExtras(String action, Bundle extras) {
        // Extras are copied into the intent before sending. As with sendBroadcast, send failures
        // are only logged.
        final Intent intent = new Intent(action);
        intent.putExtras(extras);
        try {
            LocalBroadcastManager.getInstance(ApiClientHolder.instance.getApplicationContext()).sendBroadcast(intent);
        } catch (Exception e) {
            Logger.error(logTag, "Failed to send broadcast with action: " + action + " and bundle: " + extras.toString() + ". And Reason is: " + e);
        }
    }
}
