/*
 * Supplies a provider that builds a new EvdeDexController from the session, navigator and login
 * service each time get is called; nothing is cached.
 */
package services;

import app.auth.EvdeDexController;
import app.auth.LoginService;
import dagger.internal.Provider;
import navigation.Navigator;
import session.SessionState;

public final class LivePersonControllerFactory {
    public static Provider<EvdeDexController> create(Provider<SessionState> session,
            Provider<Navigator> navigator, Provider<LoginService> loginService) {
        return () -> new EvdeDexController(session.get(), navigator.get(), loginService.get());
    }
}
