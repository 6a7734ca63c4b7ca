// Stand-in for the web wrapper's own servers: the update config service (GET /api/config answers
// the config last published with PUT /api/config) and the jurisdiction lookup (GET
// /api/jurisdiction places the caller in a territory and answers that territory's jurisdiction and
// site, or none where the brand holds no licence). A loopback caller cannot be located, so the
// caller's country is the setting "standin.country" (GB unless set).
package standin;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

public final class WrapperEndpoints {
    public static final String COUNTRY = "standin.country";

    /** The territories with a licence, by country code, and their jurisdiction. */
    private static final Map<String, String> JURISDICTIONS = Map.of("GB", "uk", "IE", "ie", "SE", "se");

    private static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class).serializeNulls();

    private String publishedConfig = "{\"flavors\":[]}";

    public static void register(StandInServer server) {
        WrapperEndpoints endpoints = new WrapperEndpoints();
        server.on("GET", "/api/config", request -> endpoints.published());
        server.on("PUT", "/api/config", request -> endpoints.publish(request.getBody().readUtf8()));
        server.on("GET", "/api/jurisdiction", request -> json(jurisdiction()));
    }

    private synchronized MockResponse publish(String config) throws java.io.IOException {
        if (!(JSON.fromJson(config) instanceof Map)) {
            return new MockResponse().setResponseCode(400).setBody("A config is a JSON object");
        }
        publishedConfig = config;
        return new MockResponse().setResponseCode(204);
    }

    private synchronized MockResponse published() {
        return json(publishedConfig);
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    private static String jurisdiction() {
        String country = System.getProperty(COUNTRY, "GB").toUpperCase(Locale.ROOT);
        String jurisdiction = JURISDICTIONS.get(country);
        Map<String, Object> userContext = new LinkedHashMap<>();
        userContext.put("countryCode", country);
        userContext.put("jurisdiction", jurisdiction);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("jurisdiction", jurisdiction);
        // Outside the licensed territories the site is the brand's international one.
        answer.put("productionUri", jurisdiction == null
                ? "https://www.example/" : "https://www." + jurisdiction + ".example/");
        answer.put("userContext", userContext);
        return JSON.toJson(answer);
    }
}
