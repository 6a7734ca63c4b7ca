package modules;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * The servers the app's own clients talk to. The setting {@value #SETTING} (a system property,
 * such as http://127.0.0.1:8080) points every request at that server instead, keeping its path and
 * query; unset, the URLs go where the code builds them.
 */
public final class ServerUrls implements Interceptor {
    public static final String SETTING = "server.url";
    static final String IDENTITY = "https://identitysso.example/";

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().url(resolve(chain.request().url())).build());
    }

    public static HttpUrl resolve(HttpUrl url) {
        String server = System.getProperty(SETTING);
        if (server == null) {
            return url;
        }
        HttpUrl target = HttpUrl.get(server);
        return url.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
    }
}
