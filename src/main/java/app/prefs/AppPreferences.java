/*
 * Wraps one private SharedPreferences file named messaging_sdk. Each value is stored under the
 * scope, a dot and the key, so one key holds a separate value for each brand or account. The file
 * is fetched through ApiClientHolder's application context on every call, so that context must be
 * set before any method here runs. Writes use apply, which saves to disk asynchronously.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import app.resources2.ApiClientHolder;

/**
 * The messaging SDK's preferences, each value kept per key and per scope (a brand or an account).
 */
public final class AppPreferences {
    private static final AppPreferences instance = new AppPreferences();

    public static AppPreferences getInstance() {
        return instance;
    }

    /**
     * Looked up on every call instead of cached; Android hands back the same instance for the same
     * file name.
     */
    private SharedPreferences preferences() {
        return ApiClientHolder.instance.getApplicationContext()
                .getSharedPreferences("messaging_sdk", Context.MODE_PRIVATE);
    }

    public String getString(String key, String scope, String defaultValue) {
        // For example, key lastSeq with scope brand1 is stored as brand1.lastSeq.
        return preferences().getString(scope + "." + key, defaultValue);
    }

    public void setString(String key, String scope, String value) {
        preferences().edit().putString(scope + "." + key, value).apply();
    }

    public void remove(String key, String scope) {
        preferences().edit().remove(scope + "." + key).apply();
    }

    public Set<String> getStringSet(String key, String scope, Set<String> defaultValue) {
        return preferences().getStringSet(scope + "." + key, defaultValue);
    }

    public void setStringSet(String key, String scope, Set<String> value) {
        preferences().edit().putStringSet(scope + "." + key, value).apply();
    }

    public long getLong(String key, String scope, long defaultValue) {
        return preferences().getLong(scope + "." + key, defaultValue);
    }

    public void setLong(String key, String scope, long value) {
        preferences().edit().putLong(scope + "." + key, value).apply();
    }
}
