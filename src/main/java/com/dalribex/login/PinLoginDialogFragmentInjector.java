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
    public static void injectAnalytics(
            final PinLoginDialogFragment instance,
            final AnalyticsTracker analytics
    ) {
        instance.analytics = analytics;
    }

    /**
     * Injects the dependencies.
     */
    public static void injectSessionState(
            final PinLoginDialogFragment instance,
            final SessionState sessionState
    ) {
        instance.sessionState = sessionState;
    }
}
