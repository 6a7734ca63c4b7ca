package modules;

import android.content.Context;

import dagger.internal.Provider;
import okhttp3.OkHttpClient;

/**
 * The PIN login's client. It follows no redirects: the PIN presenter reads each 302 itself.
 */
public final class HttpClientLoginModule {
    public static Provider<OkHttpClient> create(Provider<OkHttpClient> client, Provider<Context> context) {
        return () -> client.get().newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }
}
