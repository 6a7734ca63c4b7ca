package com.dalribex.login;

import config.JurisdictionResponseWrapper;

/**
 * A static helper that injects the dependencies of {@link PinLoginPresenter}.
 */
public final class PinLoginPresenterInjector {
    /**
     * Injects the dependencies.
     */
    public static void setSessionInfo(
            final PinLoginPresenter instance,
            final JurisdictionResponseWrapper sessionInfo
    ) {
        // Assigns the package-private field directly; the presenter does not check when or whether
        // this is called.
        instance.userSession = sessionInfo;
    }

    /**
     * Injects the dependencies.
     */
    public static void setPin(
            final PinLoginPresenter instance,
            final String pin
    ) {
        // Call this before any presenter request, since every request builder reads pin.
        instance.pin = pin;
    }
}
