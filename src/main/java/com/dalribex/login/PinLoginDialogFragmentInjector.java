package com.dalribex.login;

import analytics.AnalyticsTracker;
import session.SessionState;

/**
 * A static helper that injects the dependencies of {@link PinLoginDialogFragment}.
 */
public final class PinLoginDialogFragmentInjector {
    /**
     * Injects the dependencies.
     */
    public static void injectPrimaryListener(
            final PinLoginDialogFragment instance,
            final AnalyticsTracker primaryListener
    ) {
        // Parameter names differ from the fields: the "primary listener" is stored as analytics
        // and the "secondary listener" as sessionState.
        instance.analytics = primaryListener;
    }

    /**
     * Injects the dependencies.
     */
    public static void injectSecondaryListener(
            final PinLoginDialogFragment instance,
            final SessionState secondaryListener
    ) {
        instance.sessionState = secondaryListener;
    }
}
