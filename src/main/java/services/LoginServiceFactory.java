/*
 * Supplies a provider that makes a new LoginService on every get, from the Retrofit instance,
 * session state and jurisdiction wrapper that its providers give.
 */
package services;

import app.auth.LoginService;
import config.JurisdictionResponseWrapper;
import dagger.internal.Provider;
import retrofit2.Retrofit;
import session.SessionState;

public final class LoginServiceFactory {
    public static Provider<LoginService> create(Provider<Retrofit> retrofit, Provider<SessionState> session,
            Provider<JurisdictionResponseWrapper> jurisdiction) {
        return () -> new LoginService(retrofit.get(), session.get(), jurisdiction.get());
    }
}
