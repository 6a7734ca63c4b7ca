// Stand-in for Firebase Analytics, which no registry serves. It records the events it is given,
// while collection is enabled, instead of sending them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    public static final class Event {
        public final String name;
        public final Bundle parameters;

        Event(String name, Bundle parameters) {
            this.name = name;
            this.parameters = parameters;
        }
    }

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private final List<Event> events = new ArrayList<>();
    private boolean collectionEnabled = true;

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle parameters) {
        if (collectionEnabled) {
            events.add(new Event(name, parameters == null ? null : new Bundle(parameters)));
        }
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
