/*
 * Reports analytics events to FirebaseAnalytics. Every event that carries a bundle starts from
 * buildBaseBundle, which adds the device id, its HashUtils.md5 value, the lower-cased country, the
 * jurisdiction and the app language from SessionState and AppSettings. Event methods then add a
 * category, action, label and numbered cdN dimensions. Several of these come from private helpers
 * that read login state from AppSettings and strings or flags from the Context resources. Values
 * are read at call time, so changes to the session or login state appear in the next event.
 * trackLoginEvent is the one event sent without a bundle.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import app.R;

import browser.JurisdictionUtils;
import browser.LocaleStringsKt;
import browser.HashUtils;
import settings.AppSettings;
import session.SessionState;

public final class FirebaseTracker {
    private final Context context;
    private final FirebaseAnalytics firebase;
    private final SessionState session;

    public FirebaseTracker(Context context, SessionState session) {
        this.session = session;
        this.firebase = FirebaseAnalytics.getInstance(context);
        this.context = context;
    }

    /**
     * Country comes from session.getCountry and is lower-cased only when it is non-null; a null
     * country is stored as a null value. Jurisdiction is derived from getCountryCode, which is a
     * separate session field.
     */
    private Bundle buildBaseBundle() {
        Bundle bundle = new Bundle();
        String deviceId = session.getDeviceId();
        String country = session.getCountry();
        String lowercaseCountry = country != null ?
                LocaleStringsKt.toLowerCaseEnglish(country) : country;

        bundle.putString("deviceId", deviceId);
        bundle.putString("md5HashedIDFA", HashUtils.md5(deviceId));
        bundle.putString("country", lowercaseCountry);
        bundle.putString("jurisdiction", getJurisdiction());
        bundle.putString("language", AppSettings.getLanguage());
        return bundle;
    }

    /**
     * A logged-in user is identified by the numeric user id as text. Otherwise the
     * ga_user_not_logged_in_code resource string is returned.
     */
    private String getLoginCode() {
        if (AppSettings.isLoggedIn()) {
            return String.valueOf(AppSettings.getUserId());
        }
        return this.context.getResources().getString(R.string.ga_user_not_logged_in_code);
    }

    // Distinct value for tablets and phones
    private String getFormFactorValue() {
        // Maps the isTablet boolean resource to one of two fixed strings, which are sent as cd54.
        boolean isTablet = this.context.getResources().getBoolean(R.bool.isTablet);
        return isTablet ? "1UNGmft8vwCfsQcW" : "iBiLjcw5Juvistbd";
    }

    private String getEntityName() {
        return this.context.getResources().getString(R.string.entity_name);
    }

    /**
     * Lower-cases the session country code. Notification events send this value as cd27, while the
     * login and rate-my-app events put the jurisdiction there instead.
     */
    private String getCountry() {
        return LocaleStringsKt.toLowerCaseEnglish(this.session.getCountryCode());
    }

    /**
     * Returns null when the session has no country code. The jurisdiction key is then still
     * written to the bundle, with a null value.
     */
    private String getJurisdiction() {
        String userCountry = this.session.getCountryCode();
        if (userCountry != null) {
            return JurisdictionUtils.fromCountryCode(userCountry);
        }
        return null;
    }

    private String getLoginStatus() {
        if (AppSettings.isLoggedIn()) {
            return this.context.getResources().getString(R.string.ga_user_logged_in);
        }
        return this.context.getResources().getString(R.string.ga_user_logged_out);
    }

    /**
     * Forwards to the collection switch of the FirebaseAnalytics instance; no per-event filtering
     * happens in this class.
     */
    public void setAnalyticsEnabled(boolean enabled) {
        firebase.setAnalyticsCollectionEnabled(enabled);
    }

    /**
     * Builds the fullest notification payload. The caller supplies cd3, cd34, cd90, cd96 and
     * cd106. The helpers fill login code (cd1), login status (cd20), lower-cased country code
     * (cd27), form factor (cd54) and entity name (cd105), and cd2 is fixed to sportsbook.
     */
    public void trackNotification(String action, String label, String cd3,
                                  String cd34, String cd90, String cd96, String cd106) {
        Bundle bundle = buildBaseBundle();
        bundle.putString("event_category", "notification");
        bundle.putString("event_action", action);
        bundle.putString("event_label", label);
        bundle.putString("cd1", getLoginCode());
        bundle.putString("cd2", "sportsbook");
        bundle.putString("cd3", cd3);
        bundle.putString("cd17", this.context.getString(R.string.ga_device_cd17));
        bundle.putString("cd20", getLoginStatus());
        bundle.putString("cd27", getCountry());
        bundle.putString("cd34", cd34);
        bundle.putString("cd54", getFormFactorValue());
        bundle.putString("cd90", cd90);
        bundle.putString("cd96", cd96);
        bundle.putString("cd105", getEntityName());
        bundle.putString("cd106", cd106);
        firebase.logEvent("notification", bundle);
    }

    public void trackFirstLaunch() {
        Bundle bundle = buildBaseBundle();
        firebase.logEvent("appInstallFirstLaunch", bundle);
    }

    public void trackLaunch() {
        Bundle bundle = buildBaseBundle();
        firebase.logEvent("appLaunch", bundle);
    }

    /**
     * Interface events are logged under the shared name event. Only the login code and cd34 are
     * added beyond the category, action and label.
     */
    public void trackInterface(String action, String label, String cd34) {
        Bundle bundle = buildBaseBundle();
        bundle.putString("event_category", "interface");
        bundle.putString("event_action", action);
        bundle.putString("event_label", label);
        bundle.putString("cd1", getLoginCode());
        bundle.putString("cd34", cd34);
        firebase.logEvent("event", bundle);
    }

    public void trackPurchase(double value, String method, String currency) {
        Bundle bundle = buildBaseBundle();
        // The value is stored as a double rather than a string. trackFirstPurchase sends the same
        // three keys, but under first_purchase.
        bundle.putDouble("value", value);
        bundle.putString("currency", currency);
        bundle.putString("method", method);
        firebase.logEvent("purchase", bundle);
    }

    public void trackFirstPurchase(double value, String method, String currency) {
        Bundle bundle = buildBaseBundle();
        bundle.putDouble("value", value);
        bundle.putString("currency", currency);
        bundle.putString("method", method);
        firebase.logEvent("first_purchase", bundle);
    }

    public void trackInterfaceSimple(String action, String label, String cd3) {
        Bundle bundle = buildBaseBundle();
        bundle.putString("event_category", "interface");
        bundle.putString("event_action", action);
        bundle.putString("event_label", label);
        bundle.putString("cd3", cd3);
        firebase.logEvent("event", bundle);
    }

    public void trackLoginEvent() {
        // Passes null instead of a bundle, so this event carries none of the base device, country
        // or language fields.
        firebase.logEvent("login", null);
    }

    public void trackLoginDetails(String action, String label, String cd1, String cd3Format) {
        String jurisdiction = getJurisdiction();
        // String.format inserts the jurisdiction into the caller's format. With no country code
        // the jurisdiction is null, and Java prints it as the text null; for example, a format of
        // login_%s gives login_null.
        String cd3 = String.format(cd3Format, jurisdiction);
        Bundle bundle = buildBaseBundle();
        bundle.putString("event_category", "login");
        bundle.putString("event_action", action);
        bundle.putString("event_label", label);
        bundle.putString("cd1", cd1);
        bundle.putString("cd2", "sportsbook");
        bundle.putString("cd3", cd3);
        bundle.putString("cd17", this.context.getString(R.string.ga_device_cd17));
        // Here cd27 holds the jurisdiction again, not the lower-cased country code that the
        // notification events send.
        bundle.putString("cd27", getJurisdiction());
        firebase.logEvent("login", bundle);
    }

    public void trackNativeMessaging(String action, String label, String cd3) {
        Bundle bundle = buildBaseBundle();
        bundle.putString("event_category", "native messaging");
        bundle.putString("event_action", action);
        bundle.putString("event_label", label);
        bundle.putString("cd3", cd3);
        firebase.logEvent("event", bundle);
    }

    public void trackOpenScreen(String screenName, String accountId) {
        Bundle bundle = buildBaseBundle();
        // Screen name and account id use plain named keys rather than cdN dimensions.
        bundle.putString("accountId", accountId);
        bundle.putString("screenName", screenName);
        firebase.logEvent("openScreen", bundle);
    }

    /**
     * Same dimension set as the notification events, except that cd27 holds the jurisdiction and
     * no caller-supplied cd34, cd90 or cd96 is sent.
     */
    public void trackRateMyApp(String action, String label, String cd3) {
        Bundle bundle = buildBaseBundle();
        bundle.putString("event_category", "rate my app");
        bundle.putString("event_action", action);
        bundle.putString("event_label", label);
        bundle.putString("cd1", getLoginCode());
        bundle.putString("cd3", cd3);
        bundle.putString("cd105", getEntityName());
        bundle.putString("cd54", getFormFactorValue());
        bundle.putString("cd2", "sportsbook");
        bundle.putString("cd17", this.context.getString(R.string.ga_device_cd17));
        bundle.putString("cd27", getJurisdiction());
        bundle.putString("cd20", getLoginStatus());
        firebase.logEvent("event", bundle);
    }

    public void trackSignUp() {
        Bundle bundle = buildBaseBundle();
        firebase.logEvent("sign_up", bundle);
    }

    /**
     * Variant of trackNotification that adds cd5 and leaves out cd34 and cd106. Every other key is
     * filled the same way.
     */
    public void trackNotificationWithCd5(String action, String label, String cd3,
                                         String cd5, String cd90, String cd96) {
        Bundle bundle = buildBaseBundle();
        bundle.putString("event_category", "notification");
        bundle.putString("event_action", action);
        bundle.putString("event_label", label);
        bundle.putString("cd1", getLoginCode());
        bundle.putString("cd2", "sportsbook");
        bundle.putString("cd3", cd3);
        bundle.putString("cd5", cd5);
        bundle.putString("cd17", this.context.getString(R.string.ga_device_cd17));
        bundle.putString("cd20", getLoginStatus());
        bundle.putString("cd27", getCountry());
        bundle.putString("cd54", getFormFactorValue());
        bundle.putString("cd90", cd90);
        bundle.putString("cd96", cd96);
        bundle.putString("cd105", getEntityName());
        firebase.logEvent("notification", bundle);
    }
}
