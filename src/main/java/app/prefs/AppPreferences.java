package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.resources2.ApiClientHolder;

/**
 * The messaging SDK's preferences, each value kept per key and per scope (a brand or an account).
 */
public final class AppPreferences {
    private static final AppPreferences instance = new AppPreferences();

    public static AppPreferences getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return ApiClientHolder.instance.getApplicationContext()
                .getSharedPreferences("messaging_sdk", Context.MODE_PRIVATE);
    }

    public String getString(String key, String scope, String defaultValue) {
        return preferences().getString(scope + "." + key, defaultValue);
    }

    public long getLong(String key, String scope, long defaultValue) {
        return preferences().getLong(scope + "." + key, defaultValue);
    }

    public void setLong(String key, String scope, long value) {
        preferences().edit().putLong(scope + "." + key, value).apply();
    }
}
