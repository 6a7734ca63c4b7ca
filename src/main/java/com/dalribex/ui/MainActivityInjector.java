package com.dalribex.ui;

import services.AnalyticsTracker;

public final class MainActivityInjector {
    public static void setPresenter(MainActivity target, AnalyticsTracker presenter) {
        target.presenter = presenter;
    }
}
