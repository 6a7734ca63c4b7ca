/*
 * Supplies a new ConfigProvider each time get is called.
 */
package modules;

import config.ConfigProvider;
import dagger.internal.Provider;

public final class ConfigProviderModule {
    public static Provider<ConfigProvider> create() {
        return ConfigProvider::new;
    }
}
