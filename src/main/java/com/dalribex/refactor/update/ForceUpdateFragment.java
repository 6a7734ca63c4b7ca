package com.dalribex.refactor.update;

import androidx.fragment.app.Fragment;

import analytics.AnalyticsTracker;

/**
 * The screen that asks the user to update the app.
 */
public class ForceUpdateFragment extends Fragment {
    AnalyticsTracker analytics;
}
