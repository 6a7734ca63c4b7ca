package modules;

import dagger.internal.Provider;
import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * The app's HTTP client, which every other client is built from.
 */
public final class HttpClientModule {
    public static Provider<OkHttpClient> create(Provider<Cache> cache) {
        return () -> new OkHttpClient.Builder().cache(cache.get())
                .addInterceptor(new ServerUrls()).build();
    }
}
