/*
 * Supplies the stored "brand_name" preference, read on each get call, or "sportsbook" when none is
 * stored.
 */
package modules;

import android.content.SharedPreferences;

import dagger.internal.Provider;

public final class BrandNameModule {
    public static Provider<String> create(Provider<SharedPreferences> preferences) {
        return () -> preferences.get().getString("brand_name", "sportsbook");
    }
}
