/*
 * Sets ForceUpdateFragment's package-private analytics field from outside the fragment.
 */
package com.dalribex.refactor.update;

import analytics.AnalyticsTracker;

public final class ForceUpdateFragmentInjector {
    public static void setAnalytics(ForceUpdateFragment fragment, AnalyticsTracker analytics) {
        fragment.analytics = analytics;
    }
}
