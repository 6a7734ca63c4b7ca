/*
 * Holds the messaging connection state in one static field that step callbacks overwrite and each
 * change is logged under the login flow. No transition is checked, so any step can follow any
 * other, and three different steps all lead to OPEN.
 */
package app.chat;

import app.resources2.ConnectionState;
import logging.Logger;

/**
 * Where the messaging connection stands, as its steps report it: connecting (from the start until
 * the socket opens), open, or closed.
 */
public final class ConnectionStateMachine {
    private static final String TAG = "ConnectionStateMachine";
    /**
     * Starts as CLOSE, so getState reports CLOSE before onStartConnecting is called. Being
     * volatile, each new value is visible to other threads.
     */
    private static volatile ConnectionState state = ConnectionState.CLOSE;

    public static ConnectionState getState() {
        return state;
    }

    private static void moveTo(ConnectionState next, String step) {
        // The log is written before the assignment, so it shows the old state next to the new one.
        Logger.logFlow(TAG, "LOGIN_FLOW", step + ": " + state + " -> " + next);
        state = next;
    }

    public static void onStartConnecting() {
        moveTo(ConnectionState.CONNECTING, "start connecting");
    }

    public static void onSocketOpened() {
        moveTo(ConnectionState.OPEN, "socket opened");
    }

    public static void onConnected() {
        moveTo(ConnectionState.OPEN, "connected");
    }

    public static void onUpdatesReceived() {
        moveTo(ConnectionState.OPEN, "updates received");
    }

    public static void onDisconnected() {
        moveTo(ConnectionState.CLOSE, "disconnected");
    }
}
