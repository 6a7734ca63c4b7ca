package com.dalribex.ui;

import analytics.AnalyticsTracker;

public final class MainActivityInjector {
    public static void setPresenter(MainActivity target, AnalyticsTracker presenter) {
        target.presenter = presenter;
    }
}
