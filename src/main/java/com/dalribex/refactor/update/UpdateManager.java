/*
 * Runs the config request on an OkHttp background thread, then moves to the main looper for every
 * step that touches the listener or the activity's fragments. When the update screen is shown,
 * neither listener method is called.
 */
package com.dalribex.refactor.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.fragment.app.FragmentActivity;

import com.dalribex.refactor.update.model.Config;
import com.dalribex.refactor.update.model.Flavor;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.IOException;

import app.R;
import logging.ErrorLogger;
import modules.ServerUrls;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs the app's start-up check: it loads the update config, and when this build is older than
 * its flavor's minimum version it shows ForceUpdateFragment and goes no further. Otherwise (also
 * when the config cannot be had) the listener gets the loaded configuration, whose settings are
 * stored in AppSettings first, and is asked to start the login flow.
 */
public final class UpdateManager {
    public interface Listener {
        void onConfigLoaded();

        void startLogin();
    }

    private final FragmentActivity activity;
    /**
     * Each UpdateManager builds its own client, with ServerUrls as an interceptor on every request
     * it sends.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ServerUrls()).build();

    private UpdateManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public static UpdateManager from(Context context) {
        // The context must be a FragmentActivity, or the cast throws ClassCastException.
        return new UpdateManager((FragmentActivity) context);
    }

    public void check(Listener listener) {
        Request request = new Request.Builder().url(activity.getString(R.string.config_url)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ErrorLogger.logError(e);
                // A network failure is logged and treated like a missing config, so the app still
                // starts.
                post(() -> proceed(listener));
            }

            @Override
            public void onResponse(Call call, Response response) {
                Config config = null;
                try (Response answer = response) {
                    if (!answer.isSuccessful()) {
                        // Thrown only to reach the shared catch, so a non-2xx status is logged and
                        // leaves config null; try-with-resources still closes the response.
                        throw new IOException("Config request failed: " + answer.code());
                    }
                    config = new Moshi.Builder().build().adapter(Config.class).fromJson(answer.body().source());
                } catch (IOException | JsonDataException e) {
                    ErrorLogger.logError(e);
                }
                if (config != null) {
                    // Settings are stored before the flavor check, so they are kept even when the
                    // update screen is shown.
                    config.storeSettings();
                }
                Flavor flavor = config == null ? null : config.findFlavorMatchingApplicationId();
                post(() -> {
                    // Example: version code 41 with minVersionCode 42 shows the update screen; 42
                    // or above proceeds.
                    if (flavor != null && versionCode() < flavor.getMinVersionCode()) {
                        showForceUpdate();
                    } else {
                        proceed(listener);
                    }
                });
            }
        });
    }

    private static void post(Runnable step) {
        // A fresh Handler on the main looper, because the OkHttp callbacks run on a background
        // thread while the listener and the fragment transaction need the main thread.
        new Handler(Looper.getMainLooper()).post(step);
    }

    private static void proceed(Listener listener) {
        listener.onConfigLoaded();
        listener.startLogin();
    }

    private long versionCode() {
        try {
            return PackageInfoCompat.getLongVersionCode(
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so missing package info is treated as a
            // broken state.
            throw new IllegalStateException(e);
        }
    }

    private void showForceUpdate() {
        // The request is asynchronous, so the activity may be closing by the time this runs;
        // adding the fragment is skipped then.
        if (activity.isFinishing()) {
            return;
        }
        // commitAllowingStateLoss lets the transaction go through even after the activity has
        // saved its state, where a plain commit would throw.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_content, new ForceUpdateFragment(), "TAG_UPDATE_FRAGMENT")
                .commitAllowingStateLoss();
    }
}
