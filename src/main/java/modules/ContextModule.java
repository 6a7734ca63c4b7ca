/*
 * Supplies the application context of the AppModule's application, looked up on each get call.
 */
package modules;

import android.content.Context;

import dagger.internal.Provider;

public final class ContextModule {
    public static Provider<Context> create(AppModule module) {
        return () -> module.application.getApplicationContext();
    }
}
