package analytics;

import android.content.Context;

import dagger.internal.Provider;
import session.SessionState;

/**
 * Each get() resolves both providers and builds a new tracker, so the tracker binds to the context
 * and session state the providers return at that moment.
 */
public final class FirebaseTrackerFactory implements Provider<FirebaseTracker> {
    private final Provider<Context> contextProvider;
    private final Provider<SessionState> userProvider;

    public FirebaseTrackerFactory(Provider<Context> contextProvider,
            Provider<SessionState> userProvider) {
        this.contextProvider = contextProvider;
        this.userProvider = userProvider;
    }

    public static FirebaseTrackerFactory create(Provider<Context> contextProvider,
            Provider<SessionState> userProvider) {
        return new FirebaseTrackerFactory(contextProvider, userProvider);
    }

    @Override
    public FirebaseTracker get() {
        return new FirebaseTracker(contextProvider.get(), userProvider.get());
    }
}
