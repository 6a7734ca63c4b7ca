// Stand-in for the messaging platform's consumer WebSocket (/ws_api/account/{account}/messaging/
// consumer?token=...). It takes the messaging tokens MessagingEndpoints issued and closes with 4401
// when the token is unknown or expires. Frames are JSON requests {"id", "type", "body"}, answered
// {"reqId", "code", "body"} from what it stores per consumer: the conversations the brand opened
// with the consumer (each with one dialog and its agent), the dialogs' event subscriptions and
// the events published in each dialog. A published event (a message, a status) gets the dialog's
// next sequence and is sent to the dialog's subscribers as {"type": "MessagingEventNotification",
// "body": {"dialogId", "changes": [events]}}; a subscription first gets the events from its
// sequence on. The brand's side acts through openConversation, agentSays, fileSent (an agent's file
// or the consumer's from another device), closeConversations, holdAnswers and dropConnections;
// ConversationChanges changes the conversations.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class MessagingSocket {
    private static MessagingSocket running;

    private final MessagingEndpoints endpoints;
    final AtomicInteger ids = new AtomicInteger();
    /** Per consumer: conversations {conversationId, state} and dialogs {dialogId, conversationId, state, agentId}. */
    final Map<String, List<JSONObject>> conversations = new ConcurrentHashMap<>();
    final Map<String, List<JSONObject>> dialogs = new ConcurrentHashMap<>();
    /** Per consumer: the dialogs subscribed to, with the sequence asked from. */
    private final Map<String, Map<String, Integer>> subscriptions = new ConcurrentHashMap<>();
    final Map<WebSocket, String> open = new ConcurrentHashMap<>();
    /** Per dialog: its events in sequence order. */
    private final Map<String, List<JSONObject>> events = new ConcurrentHashMap<>();
    private volatile boolean holding;
    private final ConversationChanges changes = new ConversationChanges(this);
    private final ScheduledExecutorService expiries = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "standin-token-expiry");
        thread.setDaemon(true);
        return thread;
    });

    private MessagingSocket(MessagingEndpoints endpoints) {
        this.endpoints = endpoints;
    }

    static void register(StandInServer server, MessagingEndpoints endpoints) {
        running = new MessagingSocket(endpoints);
        server.on("GET", "/ws_api/account/[^/]+/messaging/consumer", running::upgrade);
        server.on("GET", "/pcigw/otk", running.changes::formKeys);
        server.on("(GET|POST)", "/pcigw/pci_dynamic_le\\.jsp", running.changes::form);
        server.on("GET", "/pcigw/pci_dynamic_submitted_le\\.html", request -> new MockResponse().setBody("<html><body>Submitted</body></html>"));
    }

    public static MessagingSocket get() {
        return running;
    }

    /** The brand's side of the consumer's conversation changes. */
    public ConversationChanges changes() {
        return changes;
    }

    /** The consumer a messaging token was issued to, or null. */
    String consumerOf(String token) {
        return endpoints.consumerOf(token);
    }

    /** The consumers with an open socket. */
    public Set<String> connectedConsumers() {
        return Set.copyOf(open.values());
    }

    /** The brand opens a conversation with the consumer, its dialog assigned to the first agent. */
    public synchronized String openConversation(String consumer) throws Exception {
        String conversationId = "conv-" + ids.incrementAndGet();
        conversations.computeIfAbsent(consumer, c -> new CopyOnWriteArrayList<>())
                .add(new JSONObject().put("conversationId", conversationId).put("state", "OPEN")
                        .put("startTimestamp", System.currentTimeMillis())
                        .put("consumer", new JSONObject().put("consumerIds", new JSONArray().put(consumer))));
        dialogs.computeIfAbsent(consumer, c -> new CopyOnWriteArrayList<>()).add(new JSONObject()
                .put("dialogId", "dlg-" + ids.incrementAndGet()).put("conversationId", conversationId)
                .put("state", "OPEN").put("agentId", MessagingEndpoints.AGENTS[0][0]));
        return conversationId;
    }

    /** The brand closes the consumer's conversations and their dialogs. */
    public synchronized void closeConversations(String consumer) throws Exception {
        for (JSONObject record : conversations.getOrDefault(consumer, List.of())) {
            record.put("state", "CLOSE");
        }
        for (JSONObject record : dialogs.getOrDefault(consumer, List.of())) {
            record.put("state", "CLOSE");
        }
    }

    /** The agent of the consumer's open dialog writes to the consumer. */
    public synchronized void agentSays(String consumer, String text) throws Exception {
        JSONObject dialog = openDialog(consumer);
        publish(dialog.getString("dialogId"), "ev-" + ids.incrementAndGet(), dialog.getString("agentId"), "ASSIGNED_AGENT", new JSONObject()
                .put("type", "ContentEvent").put("category", "text_plain").put("content", new JSONObject().put("text", text)));
    }

    /**
     * A file message (hosted/file, with the path its file has on the file service) in the
     * consumer's open dialog: the agent's, or with role CONSUMER the consumer's own, sent from
     * another of its devices.
     */
    public synchronized void fileSent(String consumer, String role, String path, String preview) throws Exception {
        JSONObject dialog = openDialog(consumer);
        String name = path.substring(path.lastIndexOf('/') + 1);
        publish(dialog.getString("dialogId"), "ev-" + ids.incrementAndGet(), "CONSUMER".equals(role) ? consumer : dialog.getString("agentId"),
                role, new JSONObject().put("type", "ContentEvent").put("category", "hosted/file").put("content", new JSONObject()
                        .put("caption", "").put("fileName", name).put("fileType", name.substring(name.lastIndexOf('.') + 1).toUpperCase())
                        .put("relativePath", path).put("preview", preview)));
    }

    /** The events published in the consumer's open dialog, in order. */
    public List<JSONObject> events(String consumer) throws Exception {
        return events.getOrDefault(openDialog(consumer).getString("dialogId"), List.of());
    }

    /** While holding, the server answers no request (its answers are lost). */
    public void holdAnswers(boolean holding) {
        this.holding = holding;
    }

    /** The dialogs the consumer subscribed to, with the sequence asked from. */
    public Map<String, Integer> subscriptions(String consumer) {
        return subscriptions.getOrDefault(consumer, Map.of());
    }

    /** The server goes away: every open socket closes with 1001. */
    public void dropConnections() {
        for (WebSocket socket : open.keySet()) {
            open.remove(socket);
            socket.close(1001, "Going away");
        }
    }

    private MockResponse upgrade(RecordedRequest request) {
        final String token = request.getRequestUrl().queryParameter("token");
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                String consumer = endpoints.consumerOf(token);
                if (consumer == null) {
                    socket.close(4401, "Token expired");
                    return;
                }
                open.put(socket, consumer);
                long untilExpiry = endpoints.expiryOf(token) - System.currentTimeMillis();
                expiries.schedule(() -> {
                    if (open.remove(socket) != null) {
                        socket.close(4401, "Token expired");
                    }
                }, untilExpiry, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                String consumer = open.get(socket);
                if (consumer == null) {
                    return;
                }
                try {
                    JSONObject frame = new JSONObject(text);
                    if (holding) {
                        return;
                    }
                    JSONObject answer = answer(consumer, frame.getString("type"), frame.getJSONObject("body"));
                    socket.send(new JSONObject().put("reqId", frame.getInt("id")).put("code", answer.remove("code"))
                            .put("body", answer).toString());
                } catch (Exception e) {
                    socket.close(1011, String.valueOf(e.getMessage()));
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                open.remove(socket);
                socket.close(code, null);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                open.remove(socket);
            }
        });
    }

    /** The answer's body, with its status under "code". */
    private synchronized JSONObject answer(String consumer, String type, JSONObject body) throws Exception {
        JSONObject changed = changes.answer(consumer, type, body);
        if (changed != null) {
            return changed;
        }
        switch (type) {
            case "GetConversations":
                return new JSONObject().put("code", 200).put("conversations", new JSONArray(conversations.getOrDefault(consumer, List.of())));
            case "GetDialogs": {
                JSONArray found = new JSONArray();
                for (JSONObject dialog : dialogs.getOrDefault(consumer, List.of())) {
                    if (dialog.getString("conversationId").equals(body.getString("conversationId"))) {
                        found.put(dialog);
                    }
                }
                return found.length() == 0 ? new JSONObject().put("code", 404).put("message", "No such conversation")
                        : new JSONObject().put("code", 200).put("dialogs", found);
            }
            case "SubscribeMessagingEvents":
                for (JSONObject dialog : dialogs.getOrDefault(consumer, List.of())) {
                    if (dialog.getString("dialogId").equals(body.getString("dialogId"))) {
                        subscriptions.computeIfAbsent(consumer, c -> new ConcurrentHashMap<>())
                                .put(body.getString("dialogId"), body.getInt("fromSeq"));
                        notifyLater(consumer, body.getString("dialogId"), body.getInt("fromSeq"), true);
                        return new JSONObject().put("code", 200);
                    }
                }
                return new JSONObject().put("code", 404).put("message", "No such dialog");
            case "PublishEvent": {
                JSONObject dialog = dialogOf(consumer, body.getString("dialogId"));
                if (dialog == null || !"OPEN".equals(dialog.getString("state"))) {
                    return new JSONObject().put("code", 400).put("message", "The dialog is not open");
                }
                JSONObject event = body.getJSONObject("event");
                JSONObject payload = new JSONObject().put("type", event.getString("type"));
                if (event.optJSONObject("message") != null) {
                    payload.put("category", event.getString("contentType")).put("content", event.getJSONObject("message"));
                } else if (event.has("message")) {
                    payload.put("category", "text_plain").put("content", new JSONObject().put("text", event.getString("message")));
                } else {
                    payload.put("status", event.getString("status")).put("sequenceNumbers", event.getJSONArray("sequenceList"))
                            .putOpt("metadata", event.opt("metadata"));
                }
                JSONObject published = publish(dialog.getString("dialogId"), event.optString("eventId", "ev-" + ids.incrementAndGet()),
                        consumer, "CONSUMER", payload);
                return new JSONObject().put("code", 200).put("sequence", published.getInt("sequenceNumber"));
            }
            default:
                JSONObject file = FileSharingEndpoints.get().answer(consumer, type, body);
                return file != null ? file : new JSONObject().put("code", 400).put("message", "Unknown request " + type);
        }
    }

    /** Adds the event to the dialog with the next sequence and sends it to the dialog's subscribers. */
    JSONObject publish(String dialogId, String eventId, String senderId, String role, JSONObject payload) throws Exception {
        List<JSONObject> dialogEvents = events.computeIfAbsent(dialogId, d -> new CopyOnWriteArrayList<>());
        JSONObject event = new JSONObject().put("eventId", eventId).put("dialogId", dialogId)
                .put("sequenceNumber", dialogEvents.size()).put("timestamp", System.currentTimeMillis())
                .put("senderId", senderId).put("sender", new JSONObject().put("role", role)).put("payload", payload);
        dialogEvents.add(event);
        for (Map.Entry<String, Map<String, Integer>> subscribed : subscriptions.entrySet()) {
            if (subscribed.getValue().containsKey(dialogId)) {
                notifyLater(subscribed.getKey(), dialogId, event.getInt("sequenceNumber"), false);
            }
        }
        return event;
    }

    /**
     * Sends the dialog's events from the sequence on to the consumer's sockets, after the current
     * answer; a new subscription's first notification goes out even without events.
     */
    private void notifyLater(String consumer, String dialogId, int fromSeq, boolean evenEmpty) {
        expiries.execute(() -> {
            try {
                JSONArray changes = new JSONArray();
                for (JSONObject event : events.getOrDefault(dialogId, List.of())) {
                    if (event.getInt("sequenceNumber") >= fromSeq) {
                        changes.put(event);
                    }
                }
                String frame = new JSONObject().put("type", "MessagingEventNotification")
                        .put("body", new JSONObject().put("dialogId", dialogId).put("changes", changes)).toString();
                for (Map.Entry<WebSocket, String> socket : open.entrySet()) {
                    if (socket.getValue().equals(consumer) && (evenEmpty || changes.length() > 0)) {
                        socket.getKey().send(frame);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** For the history service: the consumer's conversations, each with its dialogs. */
    synchronized List<JSONObject> conversationsWithDialogs(String consumer) throws Exception {
        List<JSONObject> found = new java.util.ArrayList<>();
        for (JSONObject conversation : conversations.getOrDefault(consumer, List.of())) {
            JSONArray its = new JSONArray();
            for (JSONObject dialog : dialogs.getOrDefault(consumer, List.of())) {
                if (dialog.getString("conversationId").equals(conversation.getString("conversationId"))) {
                    its.put(dialog);
                }
            }
            found.add(new JSONObject(conversation.toString()).put("dialogs", its));
        }
        return found;
    }

    List<JSONObject> eventsOf(String dialogId) {
        return events.getOrDefault(dialogId, List.of());
    }

    private JSONObject dialogOf(String consumer, String dialogId) throws Exception {
        for (JSONObject dialog : dialogs.getOrDefault(consumer, List.of())) {
            if (dialog.getString("dialogId").equals(dialogId)) {
                return dialog;
            }
        }
        return null;
    }

    JSONObject openDialog(String consumer) throws Exception {
        for (JSONObject dialog : dialogs.getOrDefault(consumer, List.of())) {
            if ("OPEN".equals(dialog.getString("state"))) {
                return dialog;
            }
        }
        throw new IllegalStateException("No open dialog");
    }
}
