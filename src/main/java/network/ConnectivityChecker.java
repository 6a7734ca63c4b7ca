/*
 * Tracks network connectivity through static state. init must run first, since isConnected reads
 * the ConnectivityManager it stores. register installs a receiver for connectivity broadcasts, and
 * each broadcast calls checkNow. checkNow compares the current state with the last reported one
 * and calls the listener only on a change. Only one context and listener are kept, and a later
 * register replaces them; unregister expects an earlier register.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, and tells the one registered listener when the connection
 * is lost or comes back.
 */
public final class ConnectivityChecker {
    public interface Listener {
        void onConnectionRestored();

        void onConnectionLost();
    }

    private static ConnectivityManager connectivityManager;
    private static Context registeredContext;
    private static Listener listener;
    /**
     * Null means nothing has been reported since register, so the first check after it always
     * notifies.
     */
    private static Boolean lastConnected;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkNow();
        }
    };

    public static void init(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isRegistered() {
        return registeredContext != null;
    }

    public static void register(Context context, Listener connectivityListener) {
        registeredContext = context;
        listener = connectivityListener;
        lastConnected = null;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void unregister() {
        registeredContext.unregisterReceiver(receiver);
        registeredContext = null;
        listener = null;
    }

    /**
     * Tells the listener when the state differs from the last one it was told.
     */
    public static void checkNow() {
        boolean connected = isConnected();
        // Example: after register, lastConnected is null, so a first offline check calls
        // onConnectionLost and stores false; a second offline check then does nothing.
        if (listener != null && (lastConnected == null || lastConnected != connected)) {
            lastConnected = connected;
            if (connected) {
                listener.onConnectionRestored();
            } else {
                listener.onConnectionLost();
            }
        }
    }
}
