package modules;

import android.app.Application;

import java.io.File;

import dagger.internal.Provider;
import okhttp3.Cache;

/**
 * A 10 MB HTTP cache in the app's cache folder.
 */
public final class HttpCacheModule {
    public static Provider<Cache> create(Provider<Application> application) {
        return () -> new Cache(new File(application.get().getCacheDir(), "http"), 10L * 1024 * 1024);
    }
}
