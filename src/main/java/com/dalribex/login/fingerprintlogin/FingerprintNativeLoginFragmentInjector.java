/*
 * Writes the given analytics tracker straight into the native-implementation dialog fragment's
 * analyticsTracker field, with no checks.
 */
package com.dalribex.login.fingerprintlogin;

import analytics.AnalyticsTracker;

public final class FingerprintNativeLoginFragmentInjector {

    public static void setAnalyticsTracker(
            final FingerprintNativeImplLoginDialogFragment receiver,

            final AnalyticsTracker analyticsTracker
        ) {

        receiver.analyticsTracker = analyticsTracker;
    }
}
