/*
 * Provider that creates a FirebaseTracker from two injected providers, one for the Context and one
 * for the SessionState. Both are resolved on each get call, so every call returns a new tracker
 * holding whatever instances those providers supply at that moment. create only wraps the
 * constructor.
 */
package analytics;

import android.content.Context;

import dagger.internal.Provider;
import session.SessionState;

public final class FirebaseTrackerFactory implements Provider<FirebaseTracker> {
    private final Provider<Context> contextProvider;
    private final Provider<SessionState> sessionProvider;

    public FirebaseTrackerFactory(Provider<Context> contextProvider,
            Provider<SessionState> sessionProvider) {
        this.contextProvider = contextProvider;
        this.sessionProvider = sessionProvider;
    }

    public static FirebaseTrackerFactory create(Provider<Context> contextProvider,
            Provider<SessionState> sessionProvider) {
        return new FirebaseTrackerFactory(contextProvider, sessionProvider);
    }

    @Override
    public FirebaseTracker get() {
        return new FirebaseTracker(contextProvider.get(), sessionProvider.get());
    }
}
