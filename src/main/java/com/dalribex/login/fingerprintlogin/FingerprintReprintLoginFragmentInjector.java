/*
 * Writes the given analytics tracker straight into the reprint dialog fragment's analyticsTracker
 * field, with no checks performed.
 */
package com.dalribex.login.fingerprintlogin;

import analytics.AnalyticsTracker;

public final class FingerprintReprintLoginFragmentInjector {

    public static void setAnalyticsTracker(
            final FingerprintReprintLoginDialogFragment receiver,

            final AnalyticsTracker analyticsTracker
        ) {

        receiver.analyticsTracker = analyticsTracker;
    }
}
