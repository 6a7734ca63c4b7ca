/*
 * Supplies the AppModule's application, reading its field on each get call.
 */
package modules;

import android.app.Application;

import dagger.internal.Provider;

public final class ApplicationModule {
    public static Provider<Application> create(AppModule module) {
        return () -> module.application;
    }
}
