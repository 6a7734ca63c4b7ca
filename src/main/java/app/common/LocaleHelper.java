/*
 * Keeps one shared record of the device locale, its normalized language and country, read from a
 * Context, plus an optional override string. getLocaleString returns the override when it is
 * non-empty, otherwise language and country joined by a hyphen; initFromContext must run first for
 * non-null values.
 */
package app.common;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleHelper {
    private static LocaleHelper instance;

    private Locale locale;
    private String language;
    private String country;
    private String localeOverride;

    private LocaleHelper() {
    }

    /**
     * Lazily created without synchronization; every caller shares the state set by initFromContext
     * and setOverride.
     */
    public static LocaleHelper getInstance() {
        if (instance == null) {
            instance = new LocaleHelper();
        }
        return instance;
    }

    /**
     * Matching ignores case, so "IW" also becomes "he"; any other code is returned unchanged, case
     * included.
     */
    private String normalizeLanguage(String language) {
        // map legacy language codes to their current ones
        if (language.equalsIgnoreCase("iw")) {
            return "he";
        } else if (language.equalsIgnoreCase("in")) {
            return "id";
        } else if (language.equalsIgnoreCase("ji")) {
            return "yi";
        }

        return language;
    }

    public void clearOverride() {
        localeOverride = null;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getLocaleString() {
        // With language "he" and country "IL" this gives "he-IL"; a null or empty override falls
        // back to that pair.
        return TextUtils.isEmpty(localeOverride) ? ("" + language + '-' + country) : localeOverride;
    }

    public void initFromContext(Context context) {
        Resources resources = context.getResources();
        // Country always comes from configuration.locale, while on Android N and later the locale
        // is the first entry of the locale list.
        country = resources.getConfiguration().locale.getCountry();
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            locale = resources.getConfiguration().getLocales().get(0);
        } else {
            locale = resources.getConfiguration().locale;
        }
        language = normalizeLanguage(locale.getLanguage());
    }

    public void setOverride(String override) {
        this.localeOverride = override;
    }
}
