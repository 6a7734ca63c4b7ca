// Stand-in for the servers that the app talks to and this machine lacks: the wrapper's config and
// jurisdiction endpoints, the identity (PIN and sign-in) APIs, the messaging platform and the
// brand's web pages that messages link to. One okhttp MockWebServer on the loopback address
// answers their HTTP paths and the messaging WebSocket; each area registers its paths from its own
// class. The start and the tests point the app at it through the setting modules.ServerUrls.SETTING.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class StandInServer extends Dispatcher {
    /** Answers one request to a registered path. */
    public interface Endpoint {
        MockResponse answer(RecordedRequest request) throws Exception;
    }

    private static StandInServer running;

    private final MockWebServer server = new MockWebServer();
    private final Map<Pattern, Endpoint> endpoints = new LinkedHashMap<>();

    /** Starts the server once and returns it; its {@link #url()} is the value for the setting. */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            StandInServer created = new StandInServer();
            // Each area's endpoints are registered here.
            IdentityEndpoints.register(created);
            MessagingEndpoints.register(created);
            FileSharingEndpoints.register(created);
            WrapperEndpoints.register(created);
            WebPages.register(created);
            created.server.setDispatcher(created);
            created.server.start(InetAddress.getLoopbackAddress(), 0);
            running = created;
        }
        return running;
    }

    public String url() {
        return server.url("/").toString().replaceAll("/$", "");
    }

    /** Registers an endpoint for a method and a path pattern, such as "GET /api/config". */
    public synchronized void on(String method, String pathPattern, Endpoint endpoint) {
        endpoints.put(Pattern.compile(method + " " + pathPattern), endpoint);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String key = request.getMethod() + " " + request.getRequestUrl().encodedPath();
        Endpoint endpoint = null;
        synchronized (this) {
            for (Map.Entry<Pattern, Endpoint> entry : endpoints.entrySet()) {
                if (entry.getKey().matcher(key).matches()) {
                    endpoint = entry.getValue();
                    break;
                }
            }
        }
        if (endpoint == null) {
            return new MockResponse().setResponseCode(404).setBody("No stand-in for " + key);
        }
        try {
            return endpoint.answer(request);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }
}
