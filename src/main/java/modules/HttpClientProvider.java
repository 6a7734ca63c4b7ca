/*
 * Derives a client from the given one whose interceptor adds an X-Jurisdiction header to each
 * request.
 */
package modules;

import config.JurisdictionResponseWrapper;
import dagger.internal.Provider;
import okhttp3.OkHttpClient;

/**
 * The login service's client: its requests name the jurisdiction once it is known.
 */
public final class HttpClientProvider {
    public static Provider<OkHttpClient> create(Provider<OkHttpClient> client,
            Provider<JurisdictionResponseWrapper> jurisdiction) {
        return () -> client.get().newBuilder().addInterceptor(chain -> {
            // The code is read for each request, so a jurisdiction learned later applies; while it
            // is null the request goes out unchanged.
            String code = jurisdiction.get().jurisdictionCode();
            return chain.proceed(code == null ? chain.request()
                    : chain.request().newBuilder().header("X-Jurisdiction", code).build());
        }).build();
    }
}
