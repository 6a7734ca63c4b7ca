package analytics;

import session.SessionState;

/**
 * The one analytics entry point of the app. It hands each event on to the AppsFlyer, Facebook and
 * Firebase trackers. The launch events follow the consent the session holds; while analytics are
 * disabled, Firebase collects nothing.
 */
public final class AnalyticsTracker {
    private final SessionState session;
    private final AppsFlyerTracker appsFlyer;
    private final FacebookTracker facebook;
    private final FirebaseTracker firebase;

    public AnalyticsTracker(SessionState session, AppsFlyerTracker appsFlyer,
                            FacebookTracker facebook, FirebaseTracker firebase) {
        this.session = session;
        this.appsFlyer = appsFlyer;
        this.facebook = facebook;
        this.firebase = firebase;
    }

    public void startSession() {
        if (session.isAnalyticsEnabled() && !reportFirstLaunch()) {
            firebase.trackLaunch();
            facebook.logAppLaunch();
        }
    }

    /**
     * Reports the first launch the first time consent allows it; false once it was reported.
     */
    private boolean reportFirstLaunch() {
        boolean first = session.markLaunched();
        if (first) {
            firebase.trackFirstLaunch();
            facebook.logAppInstallFirstLaunch();
        }
        return first;
    }

    /**
     * Applies the consent the session holds.
     */
    public void initConsent() {
        setOptOut(!session.isAnalyticsEnabled());
        setEnabled(session.isAnalyticsEnabled());
    }

    public void setEnabled(boolean enabled) {
        firebase.setAnalyticsEnabled(enabled);
        if (enabled) {
            reportFirstLaunch();
        }
    }

    public void setOptOut(boolean optOut) {
        appsFlyer.setAnonymizeUser(optOut);
    }

    public void trackScreen(String screenName, String userId) {
        firebase.trackOpenScreen(screenName, userId);
    }

    public void trackEvent(String action, String label, String cd3) {
        firebase.trackInterfaceSimple(action, label, cd3);
    }

    public void trackPushEvent(String action, String label, String cd3, String cd34, String cd90,
                               String cd96, String cd106) {
        firebase.trackNotification(action, label, cd3, cd34, cd90, cd96, cd106);
    }

    public void trackPushAction(String action, String label, String cd3, String cd5, String cd90,
                                String cd96) {
        firebase.trackNotificationWithCd5(action, label, cd3, cd5, cd90, cd96);
    }
}
