/*
 * Supplies a new, separate JurisdictionResponseWrapper each time get is called.
 */
package modules;

import config.JurisdictionResponseWrapper;
import dagger.internal.Provider;

public final class JurisdictionModule {
    public static Provider<JurisdictionResponseWrapper> create() {
        return JurisdictionResponseWrapper::new;
    }
}
