/*
 * Logs app launch, first-launch, registration and purchase events through a single AppEventsLogger
 * created from the Context given to the constructor.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public final class FacebookTracker {
    private final AppEventsLogger facebookLogger;

    public FacebookTracker(Context context) {
        this.facebookLogger = AppEventsLogger.newLogger(context);
    }

    public void logAppInstallFirstLaunch() {
        facebookLogger.logEvent("appInstallFirstLaunch");
    }

    public void logAppLaunch() {
        facebookLogger.logEvent("appLaunch");
    }

    /**
     * The amount is converted with BigDecimal.valueOf. currencyCode must be a valid ISO 4217 code,
     * because Currency.getInstance throws IllegalArgumentException for an unknown code and
     * NullPointerException for null.
     */
    public void logPurchase(double amount, String contentType, String currencyCode) {
        Bundle params = new Bundle();
        params.putString("fb_content_type", contentType);
        facebookLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currencyCode), params);
    }

    public void logRegistration() {
        facebookLogger.logEvent("fb_registration_method");
    }
}
