/*
 * Wraps the module's activity in a Provider that reads the field on each get.
 */
package modules;

import android.app.Activity;

import dagger.internal.Provider;

public final class ActivityProviderModule {
    public static Provider<Activity> create(ActivityModule module) {
        return () -> module.activity;
    }
}
