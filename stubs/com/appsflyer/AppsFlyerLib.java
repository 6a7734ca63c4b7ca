// Stand-in for the AppsFlyer attribution SDK, which no registry serves. It writes the events it is
// given, and whether the user is anonymized, to the log instead of sending them.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private boolean anonymized;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public synchronized void anonymizeUser(boolean anonymize) {
        anonymized = anonymize;
        Log.i("AppsFlyer", "anonymize user " + anonymize);
    }

    public synchronized void logEvent(Context context, String name, Map<String, Object> values) {
        Log.i("AppsFlyer", name + " " + values + (anonymized ? " (anonymized)" : ""));
    }
}
