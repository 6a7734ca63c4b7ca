// Stand-in for the messaging platform's conversation changes, beside MessagingSocket: the
// consumer's requests that change a conversation (UpdateConversationField: closing it, or its
// time-to-respond type; UpdateDialogField: closing its dialog, with the caption to show) and the
// submission of a secure form (a SUBMITTED status for the sequence of a form invitation it issued,
// once its form was filled in, answered by publishing the submission). As the tokenizer it gives
// the consumer one-time keys to an invitation's form (GET /pcigw/otk, the messaging token its
// bearer), serves the form page for the read key and takes its card number once for the write
// key, going on to the page's redirect. The brand's side acts through agentResolves, agentAsks
// (a text with quick replies), agentSendsForm and offHoursUntil. A change is stored on the
// conversation's record and sent to the consumer's sockets as {"type":
// "ConversationChangeNotification", "body": {"conversation": record}}. The time to respond is the
// brand's for the type (an hour; ten minutes when urgent); in off hours the record says until
// when ("delay": {"tillWhen"}).
package standin;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class ConversationChanges {
    private static final Map<String, Long> TTR_SECONDS = Map.of("NORMAL", 3600L, "URGENT", 600L);

    private final MessagingSocket socket;
    /** Per dialog: the form invitations issued, by the invitation's sequence. */
    private final Map<String, Map<Integer, String>> invitations = new ConcurrentHashMap<>();
    /** The forms' one-time keys (read and write), each to its invitation, and the invitations whose form was filled in. */
    private final Map<String, String> readKeys = new ConcurrentHashMap<>();
    private final Map<String, String> writeKeys = new ConcurrentHashMap<>();
    private final Set<String> filledIn = ConcurrentHashMap.newKeySet();

    ConversationChanges(MessagingSocket socket) {
        this.socket = socket;
    }

    /** The answer to a request that changes a conversation, or null for the other requests. */
    JSONObject answer(String consumer, String type, JSONObject body) throws Exception {
        switch (type) {
            case "UpdateConversationField": {
                JSONObject conversation = record(socket.conversations, consumer, "conversationId", body.getString("conversationId"));
                if (conversation == null || !"OPEN".equals(conversation.getString("state"))) {
                    return new JSONObject().put("code", 400).put("message", "The conversation is not open");
                }
                JSONObject field = body.getJSONObject("conversationField");
                if ("TTRField".equals(field.getString("field"))) {
                    String ttrType = field.getString("ttrType");
                    long value = field.optLong("value") > 0 ? field.getLong("value") : TTR_SECONDS.get(ttrType);
                    conversation.put("ttr", new JSONObject().put("type", ttrType).put("value", value));
                    changed(consumer, conversation);
                } else {
                    close(consumer, conversation, "CONSUMER", null);
                }
                return new JSONObject().put("code", 200);
            }
            case "UpdateDialogField": {
                JSONObject dialog = record(socket.dialogs, consumer, "dialogId", body.getString("dialogId"));
                if (dialog == null || !"OPEN".equals(dialog.getString("state"))) {
                    return new JSONObject().put("code", 400).put("message", "The dialog is not open");
                }
                close(consumer, record(socket.conversations, consumer, "conversationId", dialog.getString("conversationId")),
                        "CONSUMER", body.optString("closedCaption", null));
                return new JSONObject().put("code", 200);
            }
            case "PublishEvent": {
                JSONObject event = body.getJSONObject("event");
                if (!"SUBMITTED".equals(event.optString("status"))) {
                    return null;
                }
                String dialogId = body.getString("dialogId");
                Map<Integer, String> issued = invitations.getOrDefault(dialogId, Map.of());
                int sequence = event.getJSONArray("sequenceList").getInt(0);
                if (!filledIn.remove(issued.getOrDefault(sequence, ""))) {
                    return new JSONObject().put("code", 400).put("message", "No such form filled in");
                }
                String invitationId = issued.remove(sequence);
                socket.publish(dialogId, "ev-" + socket.ids.incrementAndGet(), consumer, "CONSUMER", new JSONObject()
                        .put("type", "ContentEvent").put("category", "forms/secure_submission").put("content", new JSONObject()
                                .put("text", "Form submitted").put("invitationId", invitationId).put("submissionId", "sub-" + socket.ids.incrementAndGet())));
                return null;
            }
            default:
                return null;
        }
    }

    /** The agent resolves the consumer's open conversation. */
    public void agentResolves(String consumer) throws Exception {
        synchronized (socket) {
            close(consumer, record(socket.conversations, consumer, "conversationId", socket.openDialog(consumer).getString("conversationId")), "AGENT", null);
        }
    }

    /** The agent of the consumer's open dialog writes with quick replies for the consumer to answer with. */
    public void agentAsks(String consumer, String text, JSONObject quickReplies) throws Exception {
        synchronized (socket) {
            JSONObject dialog = socket.openDialog(consumer);
            socket.publish(dialog.getString("dialogId"), "ev-" + socket.ids.incrementAndGet(), dialog.getString("agentId"), "ASSIGNED_AGENT",
                    new JSONObject().put("type", "ContentEvent").put("category", "text/plain")
                            .put("content", new JSONObject().put("text", text)).put("quickReplies", quickReplies));
        }
    }

    /** The agent invites the consumer to fill in a secure form; the invitation's id. */
    public String agentSendsForm(String consumer, String title) throws Exception {
        synchronized (socket) {
            JSONObject dialog = socket.openDialog(consumer);
            String invitationId = "inv-" + socket.ids.incrementAndGet();
            JSONObject event = socket.publish(dialog.getString("dialogId"), "ev-" + socket.ids.incrementAndGet(), dialog.getString("agentId"),
                    "ASSIGNED_AGENT", new JSONObject().put("type", "ContentEvent").put("category", "forms/secure_invitation")
                            .put("content", new JSONObject().put("title", title).put("invitationId", invitationId).put("formId", "form-1").put("lang", "en")));
            invitations.computeIfAbsent(dialog.getString("dialogId"), d -> new ConcurrentHashMap<>()).put(event.getInt("sequenceNumber"), invitationId);
            return invitationId;
        }
    }

    /** One-time keys to the form of an invitation issued to the caller (Authorization: Bearer its messaging token). */
    MockResponse formKeys(RecordedRequest request) throws Exception {
        String consumer = socket.consumerOf(String.valueOf(request.getHeader("Authorization")).replaceFirst("^Bearer ", ""));
        String invitationId = request.getRequestUrl().queryParameter("invitationId");
        for (JSONObject dialog : socket.dialogs.getOrDefault(String.valueOf(consumer), List.of())) {
            if (invitations.getOrDefault(dialog.getString("dialogId"), Map.of()).containsValue(invitationId)) {
                String read = UUID.randomUUID().toString();
                String write = UUID.randomUUID().toString();
                readKeys.put(read, invitationId);
                writeKeys.put(write, invitationId);
                return new MockResponse().setHeader("Content-Type", "application/json")
                        .setBody(new JSONObject().put("readOtk", read).put("writeOtk", write).toString());
            }
        }
        return new MockResponse().setResponseCode(403);
    }

    /** The form page (formOtk its read key); posted with a card number, its write key (otk) is used up and the page goes on to its redirect. */
    MockResponse form(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String invitationId = readKeys.get(String.valueOf(url.queryParameter("formOtk")));
        if (invitationId == null) {
            return new MockResponse().setResponseCode(403);
        }
        if (request.getMethod().equals("GET")) {
            return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body><form method=\"post\">"
                    + "<input name=\"cardNumber\"><button>Submit</button></form></body></html>");
        }
        if (!request.getBody().readUtf8().matches("cardNumber=\\d{12,19}") || !invitationId.equals(writeKeys.remove(String.valueOf(url.queryParameter("otk"))))) {
            return new MockResponse().setResponseCode(403);
        }
        filledIn.add(invitationId);
        return new MockResponse().setResponseCode(302).setHeader("Location", url.queryParameter("redirect"));
    }

    /** The brand is out of hours until then (-1: back in hours); the consumer's open conversation is told. */
    public void offHoursUntil(String consumer, long tillWhen) throws Exception {
        synchronized (socket) {
            JSONObject conversation = record(socket.conversations, consumer, "conversationId", socket.openDialog(consumer).getString("conversationId"));
            conversation.put("delay", tillWhen < 0 ? null : new JSONObject().put("tillWhen", tillWhen));
            changed(consumer, conversation);
        }
    }

    private void close(String consumer, JSONObject conversation, String reason, String caption) throws Exception {
        long now = System.currentTimeMillis();
        conversation.put("state", "CLOSE").put("closeReason", reason).put("endTimestamp", now);
        for (JSONObject dialog : socket.dialogs.getOrDefault(consumer, List.of())) {
            if (dialog.getString("conversationId").equals(conversation.getString("conversationId"))) {
                dialog.put("state", "CLOSE").put("closeReason", reason).put("endTimestamp", now).put("closedCaption", caption);
            }
        }
        changed(consumer, conversation);
    }

    private void changed(String consumer, JSONObject conversation) throws Exception {
        String frame = new JSONObject().put("type", "ConversationChangeNotification")
                .put("body", new JSONObject().put("conversation", conversation)).toString();
        for (Map.Entry<WebSocket, String> open : socket.open.entrySet()) {
            if (open.getValue().equals(consumer)) {
                open.getKey().send(frame);
            }
        }
    }

    private static JSONObject record(Map<String, List<JSONObject>> records, String consumer, String key, String id) throws Exception {
        for (JSONObject record : records.getOrDefault(consumer, List.of())) {
            if (record.getString(key).equals(id)) {
                return record;
            }
        }
        return null;
    }
}
