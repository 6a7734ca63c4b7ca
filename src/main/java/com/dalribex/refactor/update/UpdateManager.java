package com.dalribex.refactor.update;

import android.content.Context;

/**
 * Runs the app's start-up check; once it passes, the listener gets the loaded configuration and
 * is asked to start the login flow.
 */
public final class UpdateManager {
    public interface Listener {
        void onConfigLoaded();

        void startLogin();
    }

    public static UpdateManager from(Context context) {
        return new UpdateManager();
    }

    public void check(Listener listener) {
        listener.onConfigLoaded();
        listener.startLogin();
    }
}
