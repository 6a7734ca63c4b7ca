/*
 * The activity must implement ConnectivityChecker.Listener, or the cast throws ClassCastException.
 */
package browser;

import android.app.Activity;

import network.ConnectivityChecker;

public final class ConnectionHelper {
    /**
     * Shows the activity's no-connection message.
     */
    public static void showOfflineMessage(Activity activity) {
        ((ConnectivityChecker.Listener) activity).onConnectionLost();
    }
}
