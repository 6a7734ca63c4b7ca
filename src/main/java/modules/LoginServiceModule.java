package modules;

import config.JurisdictionResponseWrapper;
import dagger.internal.Provider;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * The PIN login's Retrofit: the identity server's, on the login client.
 */
public final class LoginServiceModule {
    public static Provider<Retrofit> create(Provider<OkHttpClient> client,
            Provider<JurisdictionResponseWrapper> jurisdiction) {
        return RetrofitModule.create(client, jurisdiction);
    }
}
