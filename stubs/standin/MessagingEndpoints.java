// Stand-in for what the messaging hand-over and connection talk to: the identity server's messaging
// authorize (a sign-in service, kept plain: an ssoid cookie is a signed-in web session), and the
// messaging platform's domain lookup, monitoring getEngagement, AC-CDN engagement configuration,
// agent profiles and consumer data upload, and its login (authenticate with a code or an id token
// it issued, anonymous authorize, sign-up), which issues messaging tokens that expire after
// standin.tokenSeconds (an hour unless set). It answers from what it is sent and what it issued:
// customers per web session, the codes and tokens it handed out, visitors and their sessions, and
// the data uploaded for its customers. MessagingSocket is the messaging WebSocket.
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
    /** Id tokens (anonymous tokens and signed-up consumers' JWTs) and their consumers. */
    private final Map<String, String> idTokens = new ConcurrentHashMap<>();
    private final Map<String, String> anonymousTokens = new ConcurrentHashMap<>();
    /** Messaging tokens: their consumer and when they expire. */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();

    /** The agents of the brand: id, full name, nickname, employee id, email. */
    static final String[][] AGENTS = {{"agent-7", "Dana Reyes", "Dana", "E-107", "dana@brand.example"}};

    public static void register(StandInServer server) {
        MessagingEndpoints endpoints = new MessagingEndpoints();
        server.on("GET", "/api/authorize", endpoints::authorize);
        server.on("GET", "/api/account/[^/]+/domains", endpoints::domains);
        server.on("POST", "/api/account/[^/]+/app/[^/]+/engagement", endpoints::engagement);
        server.on("GET", "/api/account/[^/]+/configuration/le-campaigns/campaigns/[^/]+/engagements/[^/]+/revision/[^/]+/",
                endpoints::engagementConfiguration);
        server.on("POST", "/api/account/[^/]+/consumer/data", endpoints::consumerData);
        server.on("POST", "/api/account/[^/]+/app/[^/]+/authenticate", endpoints::authenticate);
        server.on("POST", "/api/account/[^/]+/signup", endpoints::signUp);
        server.on("POST", "/api/account/[^/]+/anonymous/authorize", endpoints::anonymousAuthorize);
        server.on("GET", "/api/account/[^/]+/configuration/le-users/users/[^/]+", endpoints::agentProfile);
        MessagingSocket.register(server, endpoints);
        MessagingHistory.register(server, endpoints);
        MessagingPusher.register(server, endpoints);
    }

    /** The consumer a messaging token was issued to, or null when it is unknown or expired. */
    String consumerOf(String token) {
        Object[] issued = token == null ? null : tokens.get(token);
        return issued == null || System.currentTimeMillis() >= (Long) issued[1] ? null : (String) issued[0];
    }

    long expiryOf(String token) {
        return (Long) tokens.get(token)[1];
    }

    private String issueToken(String consumer) {
        String token = "T-" + UUID.randomUUID();
        long lifetime = Long.parseLong(System.getProperty("standin.tokenSeconds", "3600")) * 1000;
        tokens.put(token, new Object[]{consumer, System.currentTimeMillis() + lifetime});
        return token;
    }

    private static JSONObject body(RecordedRequest request) throws Exception {
        String text = request.getBody().readUtf8();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /** A code this server issued, or an id token it issued, gets a messaging token for its consumer. */
    private MockResponse authenticate(RecordedRequest request) throws Exception {
        JSONObject body = body(request);
        String consumer = body.has("code") ? customersByCode.get(body.getString("code")) : idTokens.get(body.optString("id_token"));
        if (consumer == null) {
            return json(401, new JSONObject().put("code", 1001).put("message", "Unknown code or id token"));
        }
        return json(200, new JSONObject().put("token", issueToken(consumer)));
    }

    /** A new consumer, whose JWT is a messaging token and an id token. */
    private MockResponse signUp(RecordedRequest request) throws Exception {
        String consumer = "S" + ids.incrementAndGet();
        String jwt = issueToken(consumer);
        idTokens.put(jwt, consumer);
        return json(200, new JSONObject().put("jwt", jwt));
    }

    /** Without an id token, a new anonymous consumer; with one it issued, a new token for the same consumer. */
    private MockResponse anonymousAuthorize(RecordedRequest request) throws Exception {
        JSONObject body = body(request);
        String consumer;
        if (body.has("id_token")) {
            consumer = anonymousTokens.remove(body.getString("id_token"));
            if (consumer == null) {
                return json(401, new JSONObject().put("code", 2001).put("message", "Unknown anonymous user"));
            }
            idTokens.remove(body.getString("id_token"));
        } else {
            consumer = "A" + ids.incrementAndGet();
        }
        String token = "anon-" + UUID.randomUUID();
        anonymousTokens.put(token, consumer);
        idTokens.put(token, consumer);
        return json(200, new JSONObject().put("token", token));
    }

    private MockResponse agentProfile(RecordedRequest request) throws Exception {
        List<String> path = request.getRequestUrl().pathSegments();
        for (String[] agent : AGENTS) {
            if (agent[0].equals(path.get(path.size() - 1))) {
                return json(200, new JSONObject().put("fullName", agent[1]).put("nickname", agent[2])
                        .put("employeeId", agent[3]).put("email", agent[4]).put("pictureUrl", base(request) + "/pictures/" + agent[0] + ".png"));
            }
        }
        return json(404, new JSONObject().put("message", "No such user"));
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
        return json(200, new JSONObject().put("monitoring", host).put("acCdnDomain", host).put("idp", host)
                .put("msgHist", host).put("pusher", host).put("messaging", host).put("swift", host).put("tokenizer", host));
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
