// Stand-in for what the messaging hand-over talks to: the identity server's messaging authorize
// (a sign-in service, kept plain: an ssoid cookie is a signed-in web session), and the messaging
// platform's domain lookup, monitoring getEngagement, AC-CDN engagement configuration and consumer
// data upload. It answers from what it is sent and what it issued: customers per web session, the
// codes it handed out, visitors and their sessions, and the data uploaded for its customers.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class MessagingEndpoints {
    /** The engagements on offer: campaign, engagement, revision, the section that shows it (null: none named) and its language. */
    private static final String[][] ENGAGEMENTS = {
            {"1001", "2001", "3", null, "en-US"},
            {"1001", "2002", "1", "support", "de-DE"},
    };

    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, String> customersBySession = new ConcurrentHashMap<>();
    private final Map<String, String> customersByCode = new ConcurrentHashMap<>();
    private final Map<String, String> sessionsByVisitor = new ConcurrentHashMap<>();
    private final Map<String, String> consumerData = new ConcurrentHashMap<>();

    public static void register(StandInServer server) {
        MessagingEndpoints endpoints = new MessagingEndpoints();
        server.on("GET", "/api/authorize", endpoints::authorize);
        server.on("GET", "/api/account/[^/]+/domains", endpoints::domains);
        server.on("POST", "/api/account/[^/]+/app/[^/]+/engagement", endpoints::engagement);
        server.on("GET", "/api/account/[^/]+/configuration/le-campaigns/campaigns/[^/]+/engagements/[^/]+/revision/[^/]+/",
                endpoints::engagementConfiguration);
        server.on("POST", "/api/account/[^/]+/consumer/data", endpoints::consumerData);
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static String base(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        return url.scheme() + "://" + url.host() + ":" + url.port();
    }

    private static String cookie(RecordedRequest request, String name) {
        String header = request.getHeader("Cookie");
        if (header != null) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair[0].equals(name) && pair.length > 1) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private MockResponse authorize(RecordedRequest request) throws Exception {
        HttpUrl url = request.getRequestUrl();
        JSONObject answer = new JSONObject();
        String session = cookie(request, "ssoid");
        if (url.queryParameter("client_id") == null || url.queryParameter("client_id").isEmpty()) {
            answer.put("status", "ERROR").put("errorCode", "INVALID_CLIENT");
        } else if (!"code".equals(url.queryParameter("response_type"))) {
            answer.put("status", "ERROR").put("errorCode", "UNSUPPORTED_RESPONSE_TYPE");
        } else if (session == null || session.isEmpty() || session.equals("null")) {
            answer.put("status", "UNAUTHENTICATED").put("redirectUrl", base(request) + "/login?locale="
                    + url.queryParameter("locale") + "&product=messenger&redirectMethod=GET");
        } else {
            String customer = customersBySession.computeIfAbsent(session, s -> "C" + ids.incrementAndGet());
            String code = UUID.randomUUID().toString();
            customersByCode.put(code, customer);
            answer.put("status", "SUCCESS").put("token", code).put("attributes", new JSONObject()
                    .put("issuer", base(request) + "/")
                    .put("sdes", new JSONArray().put(new JSONObject().put("info", new JSONObject().put("customerId", customer)))));
        }
        return json(200, answer);
    }

    /** Every service of the account is served here, at the address the lookup was reached at. */
    private MockResponse domains(RecordedRequest request) throws Exception {
        String host = request.getHeader("Host");
        return json(200, new JSONObject().put("monitoring", host).put("acCdnDomain", host).put("idp", host));
    }

    private MockResponse engagement(RecordedRequest request) throws Exception {
        HttpUrl url = request.getRequestUrl();
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        boolean authenticated = false;
        JSONArray identities = body.getJSONArray("identities");
        for (int i = 0; i < identities.length(); i++) {
            authenticated |= "loa1".equals(identities.getJSONObject(i).optString("acr"));
        }
        String visitor = url.queryParameter("vid");
        if (visitor == null || !sessionsByVisitor.containsKey(visitor)) {
            visitor = "V" + ids.incrementAndGet();
            sessionsByVisitor.put(visitor, "S" + ids.incrementAndGet());
        }
        JSONArray sections = body.optJSONArray("entryPoints");
        List<String> named = new ArrayList<>();
        for (int i = 0; sections != null && i < sections.length(); i++) {
            named.add(sections.getString(i));
        }
        JSONArray offered = new JSONArray();
        for (String[] engagement : ENGAGEMENTS) {
            if (named.isEmpty() ? engagement[3] == null : named.contains(engagement[3])) {
                JSONObject details = new JSONObject().put("campaignId", engagement[0]).put("engagementId", engagement[1])
                        .put("revision", engagement[2]).put("contextId", authenticated ? "authenticated" : "anonymous");
                if (authenticated) {
                    details.put("connectorId", "connector-" + url.pathSegments().get(2));
                }
                offered.put(details);
            }
        }
        return json(200, new JSONObject().put("visitorId", visitor).put("sessionId", sessionsByVisitor.get(visitor))
                .put("engagementDetails", offered));
    }

    private MockResponse engagementConfiguration(RecordedRequest request) throws Exception {
        List<String> path = request.getRequestUrl().pathSegments();
        for (String[] engagement : ENGAGEMENTS) {
            if (engagement[0].equals(path.get(6)) && engagement[1].equals(path.get(8)) && engagement[2].equals(path.get(10))) {
                return json(200, new JSONObject().put("campaignId", engagement[0]).put("engagementId", engagement[1])
                        .put("revision", engagement[2]).put("language", engagement[4]));
            }
        }
        return new MockResponse().setResponseCode(404).setBody("No such engagement revision");
    }

    /** Keeps a named value per account, customer and scope, for the customers whose code it issued. */
    private MockResponse consumerData(RecordedRequest request) throws Exception {
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        String customer = customersByCode.get(body.optString("authKey"));
        if (!"AUTH".equals(body.optString("authType")) || customer == null) {
            return json(401, new JSONObject().put("message", "Unknown consumer"));
        }
        consumerData.put(request.getRequestUrl().pathSegments().get(2) + "/" + customer + "/" + body.getString("scope")
                + "/" + body.getString("name"), body.getString("value"));
        return json(200, new JSONObject());
    }
}
