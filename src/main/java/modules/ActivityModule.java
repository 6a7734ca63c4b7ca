package modules;

import android.app.Activity;

/**
 * Hands the injected activity to its injector.
 */
public final class ActivityModule {
    final Activity activity;

    public ActivityModule(Activity activity) {
        this.activity = activity;
    }
}
