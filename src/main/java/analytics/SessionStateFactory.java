/*
 * Supplies SessionState to dependency injection: each get call builds a new SessionState from the
 * context and shared preferences that its two providers return.
 */
package analytics;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Provider;

import session.SessionState;

public final class SessionStateFactory implements Provider<SessionState> {
    private final Provider<Context> contextProvider;
    private final Provider<SharedPreferences> preferencesProvider;

    private SessionStateFactory(Provider<Context> contextProvider,
            Provider<SharedPreferences> preferencesProvider) {
        this.contextProvider = contextProvider;
        this.preferencesProvider = preferencesProvider;
    }

    public static SessionStateFactory create(Provider<Context> contextProvider,
            Provider<SharedPreferences> preferencesProvider) {
        return new SessionStateFactory(contextProvider, preferencesProvider);
    }

    @Override
    public SessionState get() {
        // Nothing is cached, so two calls give two separate SessionState objects over whatever the
        // providers hand back.
        return new SessionState(contextProvider.get(), preferencesProvider.get());
    }
}
