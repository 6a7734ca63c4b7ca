/*
 * Reports whether the active network is connected, using ApiClientHolder's application context; a
 * missing connectivity service or no active network counts as offline.
 */
package app.resources2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network.
 */
public final class Connectivity {
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ApiClientHolder.instance.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
