/*
 * Provider that builds a FacebookTracker from the injected Context provider. get creates a new
 * tracker, and so a new logger, on every call, and create only wraps the constructor.
 */
package analytics;

import android.content.Context;

import dagger.internal.Provider;

public final class FacebookTrackerFactory implements Provider<FacebookTracker> {
    private final Provider<Context> contextProvider;

    public FacebookTrackerFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static FacebookTrackerFactory create(Provider<Context> contextProvider) {
        return new FacebookTrackerFactory(contextProvider);
    }

    @Override
    public FacebookTracker get() {
        return new FacebookTracker(contextProvider.get());
    }
}
