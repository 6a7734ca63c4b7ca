/*
 * Derives a client from the given one by adding an interceptor that sets the start page's headers
 * on every request.
 */
package modules;

import android.content.Context;

import java.util.Map;

import browser.RequestParams;
import dagger.internal.Provider;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The wrapper's client: its requests carry the same headers as the web view's start page.
 */
public final class HttpClientFactory {
    public static Provider<OkHttpClient> create(Provider<OkHttpClient> client, Provider<Context> context) {
        return () -> client.get().newBuilder().addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder();
            // The headers are looked up anew for each request, and header() replaces any header of
            // the same name already present.
            for (Map.Entry<String, String> header : RequestParams.headers(context.get()).entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            return chain.proceed(request.build());
        }).build();
    }
}
