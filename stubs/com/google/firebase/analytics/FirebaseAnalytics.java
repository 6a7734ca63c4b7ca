// Stand-in for Firebase Analytics, which no registry serves. While collection is enabled it writes
// the events it is given to the log instead of sending them; it logs each change of collection.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private boolean collectionEnabled = true;

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i("Firebase", "collection " + (enabled ? "enabled" : "disabled"));
    }

    public synchronized void logEvent(String name, Bundle parameters) {
        if (collectionEnabled) {
            Log.i("Firebase", name + " " + parameters);
        }
    }
}
