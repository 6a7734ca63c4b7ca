/*
 * Sets MainActivity's package-private analyticsTracker field from outside the class.
 */
package com.dalribex.ui;

import analytics.AnalyticsTracker;

public final class MainActivityInjector {
    public static void setAnalyticsTracker(MainActivity target, AnalyticsTracker analyticsTracker) {
        target.analyticsTracker = analyticsTracker;
    }
}
