package modules;

import android.app.Application;

/**
 * Hands the application to the graph.
 */
public final class AppModule {
    final Application application;

    public AppModule(Application application) {
        this.application = application;
    }
}
