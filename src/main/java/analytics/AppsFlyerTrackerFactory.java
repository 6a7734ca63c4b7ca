/*
 * Provider that builds an AppsFlyerTracker from whatever Context the injected provider yields. get
 * constructs a new tracker on every call, and the static create only wraps the constructor.
 */
package analytics;

import android.content.Context;

import dagger.internal.Provider;

public final class AppsFlyerTrackerFactory implements Provider<AppsFlyerTracker> {
    private final Provider<Context> contextProvider;

    public AppsFlyerTrackerFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static AppsFlyerTrackerFactory create(Provider<Context> contextProvider) {
        return new AppsFlyerTrackerFactory(contextProvider);
    }

    @Override
    public AppsFlyerTracker get() {
        return new AppsFlyerTracker(contextProvider.get());
    }
}
