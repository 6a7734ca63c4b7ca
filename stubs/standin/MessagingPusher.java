// Stand-in for the messaging platform's push service (the pusher domain): it keeps each
// consumer's device registration (POST /api/account/{account}/device/register, as the consumer
// whose messaging token MessagingEndpoints issued), the latest one per consumer.
package standin;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;

public final class MessagingPusher {
    private static final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();

    static void register(StandInServer server, MessagingEndpoints endpoints) {
        server.on("POST", "/api/account/[^/]+/device/register", request -> {
            String authorization = request.getHeader("Authorization");
            String consumer = authorization == null ? null : endpoints.consumerOf(authorization.replaceFirst("^Bearer ", ""));
            if (consumer == null) {
                return new MockResponse().setResponseCode(401).setBody("{\"message\":\"Unknown token\"}");
            }
            registrations.put(consumer, new JSONObject(request.getBody().readUtf8()));
            return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody("{}");
        });
    }

    /** The consumer's device registration (consumerId, appId, deviceToken, platform), or null. */
    public static JSONObject registration(String consumer) {
        return registrations.get(consumer);
    }
}
