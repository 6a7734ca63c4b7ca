/*
 * Gives a Provider that builds a new AppSettings on every get.
 */
package modules;

import dagger.internal.Provider;
import settings.AppSettings;

public final class AppSettingsModule {
    public static Provider<AppSettings> create() {
        return AppSettings::new;
    }
}
