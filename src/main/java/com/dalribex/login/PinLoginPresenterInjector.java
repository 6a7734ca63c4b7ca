package com.dalribex.login;

import config.JurisdictionResponseWrapper;

/**
 * A static helper that injects the dependencies of {@link PinLoginPresenter}.
 */
public final class PinLoginPresenterInjector {
    /**
     * Injects the dependencies.
     */
    public static void setJurisdictionResponse(
            final PinLoginPresenter instance,
            final JurisdictionResponseWrapper jurisdictionResponse
    ) {
        // Assigns the package-private field directly; the presenter does not check when or whether
        // this is called.
        instance.jurisdictionResponse = jurisdictionResponse;
    }

    /**
     * Injects the dependencies.
     */
    public static void setBrandName(
            final PinLoginPresenter instance,
            final String brandName
    ) {
        // Call this before any presenter request, since every request builder reads brandName.
        instance.brandName = brandName;
    }
}
