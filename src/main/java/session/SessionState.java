/*
 * Reads and writes session, login, consent, PIN and deep-link values as keys in the
 * SharedPreferences passed in. Each write method opens one editor and ends with apply, so later
 * reads on the same preferences see the value at once while the disk write happens in the
 * background. The stored session token is central: setSsoId writes it, isActive tests it, and
 * resetSession and validateEnvironment clear it. Absent string keys read as null, except the
 * locale and deep link, which have defaults.
 */
package session;

import android.content.Context;
import android.content.SharedPreferences;

import settings.AppSettings;

/**
 * The user's session and login state, kept in the app's shared preferences.
 */
public final class SessionState {
    private final SharedPreferences preferences;

    public SessionState(Context context, SharedPreferences preferences) {
        this.preferences = preferences;
    }

    private String getString(String key) {
        return preferences.getString(key, null);
    }

    private void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getLocaleCode() {
        // Falls back to AppSettings' default locale, so AppSettings.init must have run before this
        // is read.
        return preferences.getString("locale_code", AppSettings.getDefaultLocale());
    }

    public long getLastRatePromptTime() {
        return preferences.getLong("last_rate_prompt_time", 0L);
    }

    public boolean isRateAppEnabled() {
        return preferences.getBoolean("rate_app_enabled", true);
    }

    public String getChannelId() {
        return getString("channel_id");
    }

    public void setChannelId(String channelId) {
        putString("channel_id", channelId);
    }

    /**
     * True as soon as any channel id is stored, an empty string included.
     */
    public boolean shouldSendPushChannel() {
        return getChannelId() != null;
    }

    /**
     * Forgets the web session (token, SSO id and authentication) before a new start page loads.
     */
    public void resetSession() {
        // One editor, so all three removals are applied together.
        preferences.edit()
                .remove("session_token")
                .remove("sso_id")
                .remove("authenticated")
                .apply();
    }

    public String getProductionUri() {
        return getString("production_uri");
    }

    public void setProductionUri(String productionUri) {
        putString("production_uri", productionUri);
    }

    public String getCountryCode() {
        return getString("country_code");
    }

    public void setCountryCode(String countryCode) {
        putString("country_code", countryCode);
    }

    public String getCountry() {
        return getCountryCode();
    }

    public String getTerritoryCode() {
        return getCountryCode();
    }

    public void setJurisdiction(String jurisdiction) {
        putString("jurisdiction", jurisdiction);
    }

    public void setDeviceToken(String deviceToken) {
        putString("device_token", deviceToken);
    }

    public boolean hasStoredConsent() {
        return preferences.contains("consent_status");
    }

    public void setConsentStatus(String consentStatus) {
        putString("consent_status", consentStatus);
    }

    public boolean isAnalyticsEnabled() {
        // Only the exact value enabled counts; an absent or any other consent status gives false,
        // even though hasStoredConsent is then true.
        return "enabled".equals(getString("consent_status"));
    }

    /**
     * Remembers the environment; a session kept from another environment is no longer valid and
     * is reset.
     */
    public boolean validateEnvironment(String environment) {
        // A null environment is never valid, nor is the first call with nothing stored. Example:
        // with prod stored, a prod call returns true and writes nothing; a staging call resets the
        // session, stores staging and returns false; the next staging call returns true.
        boolean valid = environment != null && environment.equals(getString("environment"));
        if (!valid) {
            resetSession();
            putString("environment", environment);
        }
        return valid;
    }

    public boolean isSsoRequired() {
        return preferences.getBoolean("sso_required", false);
    }

    public String getDeepLink() {
        // An empty string, not null, when no deep link is stored.
        return preferences.getString("deep_link", "");
    }

    public boolean isDeepLinkReady() {
        return preferences.getBoolean("deep_link_ready", false);
    }

    public void setDeepLinkReady(boolean ready) {
        putBoolean("deep_link_ready", ready);
    }

    public String getSessionToken() {
        return getString("session_token");
    }

    public void setSessionToken(String sessionToken) {
        putString("session_token", sessionToken);
    }

    public boolean isActive() {
        return getSessionToken() != null;
    }

    public String getDeviceId() {
        return AppSettings.getDeviceId();
    }

    public String getUsername() {
        return getString("username");
    }

    public String getPin() {
        return getString("pin");
    }

    /**
     * Keeps the PIN that the device logs in with, and counts how many were set up.
     */
    public void setPin(String pin) {
        // The count is read before the edit and written in the same editor as the PIN, so each
        // call adds exactly one.
        preferences.edit()
                .putString("pin", pin)
                .putInt("pin_setups", preferences.getInt("pin_setups", 0) + 1)
                .apply();
    }

    public boolean isFirstSetup() {
        // True while zero or one PIN has been set: the first setPin leaves the count at 1, the
        // second raises it to 2 and makes this false.
        return preferences.getInt("pin_setups", 0) <= 1;
    }

    public void setAuthenticated(boolean authenticated) {
        putBoolean("authenticated", authenticated);
    }

    public void setLogoutRequired(boolean logoutRequired) {
        putBoolean("logout_required", logoutRequired);
    }

    public boolean isLogoutRequired() {
        return preferences.getBoolean("logout_required", false);
    }

    /**
     * The page's SSO id is the session token that the messaging login sends as its ssoid cookie.
     */
    public void setSsoId(String ssoId) {
        // Writes only the session_token key, so getSessionToken returns the SSO id and isActive
        // turns true; the sso_id key is not written.
        setSessionToken(ssoId);
    }

    public boolean isWebLoginEnabled() {
        return preferences.getBoolean("web_login_enabled", false);
    }

    public boolean isSdkFlowEnabled() {
        return preferences.getBoolean("sdk_flow_enabled", false);
    }

    /**
     * True on the first call ever, false from then on.
     */
    public boolean markLaunched() {
        // Read before the write, so only a call that finds no launched flag returns true.
        boolean first = !preferences.getBoolean("launched", false);
        putBoolean("launched", true);
        return first;
    }
}
