/*
 * Supplies a provider that builds a new Navigator from the current activity and session each time
 * get is called.
 */
package presenter;

import android.app.Activity;

import analytics.AnalyticsTracker;
import dagger.internal.Provider;
import navigation.Navigator;
import session.SessionState;

public final class NavigatorModule {
    public static Provider<Navigator> create(Provider<Activity> activity,
            Provider<AnalyticsTracker> analytics, Provider<SessionState> session) {
        return () -> new Navigator(activity.get(), session.get());
    }
}
