package browser;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Locale helpers for the wrapper's language and jurisdiction.
 */
public final class JurisdictionUtils {
    /**
     * A locale from a code such as "en", "en_GB" or "en-GB".
     */
    public static Locale toLocale(String code) {
        String[] parts = code.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public static Context createLocalizedContext(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Sets the locale on the context's resources and returns the configuration that now holds.
     */
    public static Configuration updateLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return configuration;
    }

    public static String fromCountryCode(String countryCode) {
        return LocaleStringsKt.toLowerCaseEnglish(countryCode);
    }
}
