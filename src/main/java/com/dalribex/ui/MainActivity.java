/*
 * Concrete wrapper activity that adds analytics and the rate-app prompt on top of WrapperActivity.
 * It receives its tracker through injection, builds the hidden web fragment and starts the session
 * check on creation, and reports a screen view on each start.
 */
package com.dalribex.ui;

import android.os.Bundle;

import com.dalribex.wrapper.WrapperActivity;

import java.util.concurrent.TimeUnit;

import browser.Clock;

import app.injection.MainActivityInjector;

import analytics.AnalyticsTracker;

import settings.AppSettings;

public final class MainActivity extends WrapperActivity {

    AnalyticsTracker analyticsTracker;

    @Override
    protected void injectComponent(MainActivityInjector component) {
        // BaseActivity calls this from attachBaseContext, before onCreate, so analyticsTracker is
        // expected to be set by the time onCreate uses it.
        component.injectMainActivity(this);
    }

    @Override
    public void showRateMyAppIfEligible() {
        long lastShown = getSession().getLastRatePromptTime();
        // 120 days is 10,368,000,000 ms. The card is shown only when rate prompts are enabled and
        // Clock reports that this much time has passed since the last prompt.
        long interval = TimeUnit.DAYS.toMillis(120L);
        if (getSession().isRateAppEnabled() && Clock.hasElapsed(lastShown, interval)) {
            rateMyAppCard.show();
        }
    }

    public AnalyticsTracker getAnalyticsTracker() {
        return analyticsTracker;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first: WrapperActivity.onCreate sets the layout that holds
        // R.id.layout_content, which setupWrapperFragment adds the fragment into.
        super.onCreate(savedInstanceState);
        setupWrapperFragment();
        startSessionIfReady();
        analyticsTracker.startSession();
        analyticsTracker.initConsent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When no user id is stored, String.valueOf passes the text "null" as the label.
        analyticsTracker.trackScreen("MainActivity", String.valueOf(AppSettings.getUserId()));
    }
}
