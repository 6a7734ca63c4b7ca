/*
 * Sends app events to the AppsFlyer SDK. Each public track method builds a map of event values and
 * passes it, with the stored Context, to logEvent on the AppsFlyerLib instance taken once in the
 * constructor. buildParams is the shared step that fills the numbered af_param keys. The purchase
 * methods then add revenue, content type and currency to that same map before logging.
 * setAnonymizeUser forwards straight to the SDK.
 */
package analytics;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import browser.Clock;

public final class AppsFlyerTracker {
    private final AppsFlyerLib appsFlyer;
    private final Context context;

    public AppsFlyerTracker(Context context) {
        this.context = context;
        this.appsFlyer = AppsFlyerLib.getInstance();
    }

    /**
     * Only non-null arguments are added, so a null slot leaves its key out of the map entirely.
     * With all five null the map is empty but still mutable, which the purchase methods rely on
     * when they add more keys.
     */
    private Map<String, Object> buildParams(String p1, String p2, String p3, String p4, String p5) {
        Map<String, Object> params = new HashMap<>();
        if (p1 != null) params.put("af_param_1", p1);
        if (p2 != null) params.put("af_param_2", p2);
        if (p3 != null) params.put("af_param_3", p3);
        if (p4 != null) params.put("af_param_4", p4);
        if (p5 != null) params.put("af_param_5", p5);
        return params;
    }

    public void setAnonymizeUser(boolean anonymize) {
        appsFlyer.anonymizeUser(anonymize);
    }

    public void trackDelayedLogin(String userId) {
        // The user id goes into af_param_1 and the current Clock.now() value, as a decimal string,
        // into af_param_2.
        appsFlyer.logEvent(context, "af_delayed_login",
                buildParams(userId, Long.toString(Clock.now()), null, null, null));
    }

    public void trackPurchase(double amount, String contentType, String currency,
                              String p1, String p2, String p3, String p5) {
        // The fourth slot is always passed as null here, so purchase events never carry
        // af_param_4.
        Map<String, Object> params = buildParams(p1, p2, p3, null, p5);
        params.put("af_revenue", amount);
        params.put("af_content_type", contentType);
        params.put("af_currency", currency);
        appsFlyer.logEvent(context, "af_purchase", params);
    }

    public void trackFirstPurchase(double amount, String contentType, String currency,
                                   String p1, String p2, String p3, String p5) {
        Map<String, Object> params = buildParams(p1, p2, p3, null, p5);
        params.put("af_revenue", amount);
        params.put("af_content_type", contentType);
        params.put("af_currency", currency);
        appsFlyer.logEvent(context, "af_first_purchase", params);
    }

    public void trackLogin() {
        // Only the timestamp is sent, and it lands in af_param_1 rather than af_param_2 as in the
        // delayed login.
        appsFlyer.logEvent(context, "af_login",
                buildParams(Long.toString(Clock.now()), null, null, null, null));
    }

    public void trackRegistration(String p1, String p2, String p3, String p4, String p5) {
        appsFlyer.logEvent(context, "af_complete_registration",
                buildParams(p1, p2, p3, p4, p5));
    }
}
