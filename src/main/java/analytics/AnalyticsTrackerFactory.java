/*
 * Supplies AnalyticsTracker instances to dependency injection: create wraps four providers, and
 * each get call asks every one of them for its value and builds a new tracker from the four
 * results.
 */
package analytics;

import dagger.internal.Provider;

import session.SessionState;

public final class AnalyticsTrackerFactory implements Provider<AnalyticsTracker> {
    private final Provider<SessionState> sessionProvider;
    private final Provider<AppsFlyerTracker> appsFlyerProvider;
    private final Provider<FacebookTracker> facebookProvider;
    private final Provider<FirebaseTracker> firebaseProvider;

    /**
     * Private, so the static create method is the only way to make this factory.
     */
    private AnalyticsTrackerFactory(Provider<SessionState> sessionProvider,
            Provider<AppsFlyerTracker> appsFlyerProvider, Provider<FacebookTracker> facebookProvider,
            Provider<FirebaseTracker> firebaseProvider) {
        this.sessionProvider = sessionProvider;
        this.appsFlyerProvider = appsFlyerProvider;
        this.facebookProvider = facebookProvider;
        this.firebaseProvider = firebaseProvider;
    }

    public static AnalyticsTrackerFactory create(Provider<SessionState> sessionProvider,
            Provider<AppsFlyerTracker> appsFlyerProvider, Provider<FacebookTracker> facebookProvider,
            Provider<FirebaseTracker> firebaseProvider) {
        return new AnalyticsTrackerFactory(sessionProvider, appsFlyerProvider, facebookProvider,
                firebaseProvider);
    }

    @Override
    public AnalyticsTracker get() {
        // No tracker is cached here, so each call returns a new AnalyticsTracker holding whatever
        // the session, AppsFlyer, Facebook and Firebase providers return at that moment, fetched
        // in that order.
        return new AnalyticsTracker(sessionProvider.get(), appsFlyerProvider.get(),
                facebookProvider.get(), firebaseProvider.get());
    }
}
