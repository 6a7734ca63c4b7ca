/*
 * Base activity that tracks resume and saved-state flags and shows a connectivity snackbar. It
 * registers with ConnectivityChecker while resumed and unregisters on pause. Injection runs in
 * attachBaseContext, so the session is available to localize the base context before onCreate.
 */
package com.dalribex.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.R;
import com.dalribex.ui.common.widget.CustomSnackbar;

import application.App;

import browser.JurisdictionUtils;

import app.injection.MainActivityInjector;

import modules.ActivityModule;

import network.ConnectivityChecker;

import session.SessionState;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity implements ConnectivityChecker.Listener {
    @BindView(R.id.custom_snackbar_internet_connection)
    protected CustomSnackbar mSnackbar;
    /**
     * Filled by BaseActivityInjector during injection in attachBaseContext; null before that.
     */
    SessionState session;

    private boolean resumed;
    private boolean stateSaved;
    /**
     * True when the connectivity listener must be registered on the next resume; starts true so
     * the first onResume registers it.
     */
    private boolean listenerPending = true;


    protected abstract void injectComponent(MainActivityInjector component);

    private void dismissSnackbar() {
        mSnackbar.hide();
    }

    private void showSnackbar() {
        mSnackbar.show();
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    public boolean isStateSaved() {
        return stateSaved;
    }

    public SessionState getSession() {
        return session;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        App application = (App) newBase.getApplicationContext();
        // Injection must come before the next statement, which reads the session locale to build
        // the localized base context.
        injectComponent(application.getComponent().mainActivitySubcomponent(new ActivityModule(this)));
        super.attachBaseContext(JurisdictionUtils.createLocalizedContext(newBase,
                JurisdictionUtils.toLocale(session.getLocaleCode())));
    }

    @Override
    public void onConnectionRestored() {
        if (mSnackbar.getVisibility() == View.VISIBLE) {
            // runOnUiThread lets ConnectivityChecker call this from any thread while the view
            // change still runs on the UI thread.
            runOnUiThread(this::dismissSnackbar);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
        if (ConnectivityChecker.isRegistered()) {
            ConnectivityChecker.unregister();
            // Marks the listener for registration again, so each resume after a pause registers it
            // exactly once.
            listenerPending = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing stateSaved here together with resumed is what lets canShowFragments in
        // subclasses allow fragment transactions again.
        stateSaved = false;
        resumed = true;
        if (listenerPending) {
            ConnectivityChecker.register(this, this);
            ConnectivityChecker.checkNow();
            listenerPending = false;
        }
        // The snackbar also appears when the device is already offline on resume, not only when
        // connectivity changes later.
        if (!ConnectivityChecker.isConnected()) {
            onConnectionLost();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // mSnackbar and other @BindView fields stay null until a layout has been set through this
        // method.
        ButterKnife.bind(this);
    }

    @Override
    public void onConnectionLost() {
        runOnUiThread(this::showSnackbar);
    }
}
