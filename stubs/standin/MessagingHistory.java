// Stand-in for the messaging platform's history service (the msgHist domain): the metadata of a
// consumer's conversations in a state, newest first and paged (offset, limit, a next link while
// more remain), and the message events of one of its conversations, answered from what
// MessagingSocket stores. The caller is the consumer whose messaging token (Authorization: Bearer)
// MessagingEndpoints issued.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class MessagingHistory {
    private static final String BASE = "/messaging_history/api/account/[^/]+/conversations/";

    private final MessagingEndpoints endpoints;
    /** How many times each consumer's conversations were searched (used by the tests). */
    private static final Map<String, Integer> searches = new ConcurrentHashMap<>();

    private MessagingHistory(MessagingEndpoints endpoints) {
        this.endpoints = endpoints;
    }

    static void register(StandInServer server, MessagingEndpoints endpoints) {
        MessagingHistory history = new MessagingHistory(endpoints);
        server.on("GET", BASE + "consumer/metadata/search", history::conversations);
        server.on("GET", BASE + "conversation/content/search", history::messages);
    }

    public static int searches(String consumer) {
        return searches.getOrDefault(consumer, 0);
    }

    private MockResponse conversations(RecordedRequest request) throws Exception {
        String consumer = consumer(request);
        if (consumer == null) {
            return json(401, new JSONObject().put("message", "Unknown token"));
        }
        searches.merge(consumer, 1, Integer::sum);
        HttpUrl url = request.getRequestUrl();
        long from = Long.parseLong(url.queryParameter("startFrom"));
        long to = Long.parseLong(url.queryParameter("startTo"));
        int offset = Integer.parseInt(url.queryParameter("offset"));
        int limit = Integer.parseInt(url.queryParameter("limit"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject conversation : MessagingSocket.get().conversationsWithDialogs(consumer)) {
            long start = conversation.getLong("startTimestamp");
            if (conversation.getString("state").equalsIgnoreCase(url.queryParameter("state")) && start >= from && start <= to) {
                found.add(conversation);
            }
        }
        found.sort(Comparator.comparingLong((JSONObject conversation) -> conversation.optLong("startTimestamp")).reversed());
        JSONObject metadata = new JSONObject().put("count", found.size());
        if (offset + limit < found.size()) {
            metadata.put("next", new JSONObject().put("href",
                    url.newBuilder().setQueryParameter("offset", String.valueOf(offset + limit)).build().toString()));
        }
        List<JSONObject> page = found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
        return json(200, new JSONObject().put("_responseMetadata", metadata).put("conversationHistoryMetadataRecords", new JSONArray(page)));
    }

    private MockResponse messages(RecordedRequest request) throws Exception {
        String consumer = consumer(request);
        if (consumer == null) {
            return json(401, new JSONObject().put("message", "Unknown token"));
        }
        String conversationId = request.getRequestUrl().queryParameter("conversationId");
        JSONArray events = new JSONArray();
        for (JSONObject conversation : MessagingSocket.get().conversationsWithDialogs(consumer)) {
            if (conversation.getString("conversationId").equals(conversationId)) {
                JSONArray dialogs = conversation.getJSONArray("dialogs");
                for (int i = 0; i < dialogs.length(); i++) {
                    MessagingSocket.get().eventsOf(dialogs.getJSONObject(i).getString("dialogId")).forEach(events::put);
                }
                return json(200, new JSONObject().put("messageEventRecords", events));
            }
        }
        return json(404, new JSONObject().put("message", "No such conversation"));
    }

    private String consumer(RecordedRequest request) {
        String authorization = request.getHeader("Authorization");
        return authorization == null ? null : endpoints.consumerOf(authorization.replaceFirst("^Bearer ", ""));
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
