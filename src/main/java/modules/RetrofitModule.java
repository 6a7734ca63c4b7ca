package modules;

import android.os.Handler;
import android.os.Looper;

import config.JurisdictionResponseWrapper;
import dagger.internal.Provider;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * The login service's Retrofit, on the identity server. Its callbacks run on the main thread, as
 * Retrofit runs them on a device.
 */
public final class RetrofitModule {
    public static Provider<Retrofit> create(Provider<OkHttpClient> client,
            Provider<JurisdictionResponseWrapper> jurisdiction) {
        return () -> new Retrofit.Builder()
                .baseUrl(ServerUrls.IDENTITY)
                .client(client.get())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(MoshiConverterFactory.create())
                .build();
    }
}
