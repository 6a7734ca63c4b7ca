/*
 * Static settings kept in the private preferences file app_settings. init must run before any
 * other method, because until then preferences is null and every read or write throws
 * NullPointerException. Getters supply fixed defaults, store writes several optional values in one
 * edit, and the device id is made on its first read. Locale lookup falls through locale_code, then
 * default_locale, then en.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's settings, read statically everywhere. App.onCreate points them at the app's
 * preferences before anything reads them.
 */
public final class AppSettings {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * The logged-in user's id, or null when nobody is logged in.
     */
    public static Long getUserId() {
        // The contains check lets a stored 0 still count as a user id; only an absent key gives
        // null, which isLoggedIn reads as logged out.
        return preferences.contains("user_id") ? preferences.getLong("user_id", 0L) : null;
    }

    public static boolean isLoggedIn() {
        return getUserId() != null;
    }

    public static boolean isPushEnabled() {
        return preferences.getBoolean("push_enabled", false);
    }

    public static String getDeviceToken() {
        return preferences.getString("device_token", null);
    }

    public static boolean isAnalyticsOptIn() {
        return preferences.getBoolean("analytics_opt_in", false);
    }

    public static String getEnvironment() {
        return preferences.getString("environment", "production");
    }

    public static String getDefaultLocale() {
        return preferences.getString("default_locale", "en");
    }

    public static String getLocaleCode() {
        return preferences.getString("locale_code", getDefaultLocale());
    }

    public static String getLanguage() {
        // Keeps the part before the first underscore or hyphen: en_US and en-US both give en, and
        // a code with neither comes back whole.
        return getLocaleCode().split("[_-]")[0];
    }

    /**
     * A random id made on first use and kept from then on.
     */
    public static String getDeviceId() {
        String deviceId = preferences.getString("device_id", null);
        // The id is written on first use, so every later call returns the same UUID string until
        // the preferences are cleared.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    public static boolean isPinSetup() {
        return preferences.getBoolean("pin_setup", false);
    }

    public static boolean isSetupMode() {
        return preferences.getBoolean("setup_mode", false);
    }

    public static void setPinSetup(boolean pinSetup) {
        preferences.edit().putBoolean("pin_setup", pinSetup).apply();
    }

    public static void setSetupMode(boolean setupMode) {
        preferences.edit().putBoolean("setup_mode", setupMode).apply();
    }

    /**
     * Keeps the settings that the update config gives; a null one keeps its value.
     */
    public static void store(Long userId, Boolean pushEnabled, String deviceToken, Boolean analyticsOptIn,
                             String environment, String defaultLocale) {
        // All given values go through one editor and one apply; a null argument leaves its key as
        // it is, so store can set values but never remove them.
        SharedPreferences.Editor editor = preferences.edit();
        if (userId != null) {
            editor.putLong("user_id", userId);
        }
        if (pushEnabled != null) {
            editor.putBoolean("push_enabled", pushEnabled);
        }
        if (deviceToken != null) {
            editor.putString("device_token", deviceToken);
        }
        if (analyticsOptIn != null) {
            editor.putBoolean("analytics_opt_in", analyticsOptIn);
        }
        if (environment != null) {
            editor.putString("environment", environment);
        }
        if (defaultLocale != null) {
            editor.putString("default_locale", defaultLocale);
        }
        editor.apply();
    }
}
