/*
 * Shows the update screen, records a screen view each time it starts, and opens the store page for
 * this package when its button is pressed.
 */
package com.dalribex.refactor.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import analytics.AnalyticsTracker;
import app.R;
import application.App;
import browser.IntentUtil;
import modules.LoginFragmentModule;
import settings.AppSettings;

/**
 * The screen that asks the user to update the app; its button opens the app's store page.
 */
public class ForceUpdateFragment extends Fragment {
    /**
     * Package-private so the injection code can set it; it is filled in onAttach, which runs
     * before onStart reads it.
     */
    AnalyticsTracker analytics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((App) context.getApplicationContext()).getComponent()
                .loginFragmentSubcomponent(new LoginFragmentModule(this)).injectForceUpdateFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_force_update, container, false);
        view.findViewById(R.id.force_update_button).setOnClickListener(button -> openStore());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        analytics.trackScreen("ForceUpdateFragment", String.valueOf(AppSettings.getUserId()));
    }

    private void openStore() {
        // The store_url string is formatted with this app's package name, so the link follows
        // whichever build is running.
        Uri page = Uri.parse(getString(R.string.store_url, requireContext().getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, page);
        // If no installed app can open the link, the press does nothing.
        if (IntentUtil.canHandle(requireContext(), intent)) {
            startActivity(intent);
        }
    }
}
