// Stand-in for the AppsFlyer attribution SDK, which no registry serves. It records the events it
// is given instead of sending them.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private final List<Event> events = new ArrayList<>();
    private boolean anonymized;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public synchronized void anonymizeUser(boolean anonymize) {
        anonymized = anonymize;
    }

    public synchronized boolean isAnonymized() {
        return anonymized;
    }

    public synchronized void logEvent(Context context, String name, Map<String, Object> values) {
        events.add(new Event(name, new HashMap<>(values)));
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
