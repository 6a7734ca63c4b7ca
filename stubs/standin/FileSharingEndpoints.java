// Stand-in for the messaging platform's file sharing: the signed upload and download URLs that the
// messaging socket issues ("FileUploadUrl", "FileDownloadUrl"), the message history's file URL
// lookup (messaging_history/.../file-sharing, with a messaging token it issued) and the file storage
// that those URLs reach. It signs each URL for its path and an expiry with its own key, checks the
// signature and the expiry on every upload and download, keeps the bytes it is sent and serves them
// back. The brand's side puts a file through putFile (an agent's file).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.json.JSONObject;

public final class FileSharingEndpoints {
    private static final long URL_SECONDS = 300;
    private static FileSharingEndpoints running;

    private final byte[] key = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    /** Stored files by their path, and the consumer each belongs to. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> owners = new ConcurrentHashMap<>();
    private final StandInServer server;

    private FileSharingEndpoints(StandInServer server) {
        this.server = server;
    }

    public static void register(StandInServer server) {
        running = new FileSharingEndpoints(server);
        server.on("GET", "/messaging_history/api/account/[^/]+/conversations/consumer/file-sharing", running::historyUrl);
        server.on("GET", "/v1/.+", running::download);
        server.on("POST", "/v1/.+", running::upload);
    }

    public static FileSharingEndpoints get() {
        return running;
    }

    /** The brand's side puts a file for a consumer; its path is what a message names. */
    public String putFile(String consumer, String fileName, byte[] bytes) {
        String path = "/v1/files/" + UUID.randomUUID() + "/" + fileName;
        files.put(path, bytes);
        owners.put(path, consumer);
        return path;
    }

    /** The bytes stored at a path, or null. */
    public byte[] file(String path) {
        return files.get(path);
    }

    /** The socket's file requests of a signed-in consumer; null for another request type. */
    JSONObject answer(String consumer, String type, JSONObject body) throws Exception {
        if (type.equals("FileUploadUrl")) {
            String path = "/v1/files/" + consumer + "/" + UUID.randomUUID() + "." + body.getString("fileType").toLowerCase();
            owners.put(path, consumer);
            return new JSONObject().put("code", 200).put("url", sign(path));
        }
        if (type.equals("FileDownloadUrl")) {
            String path = body.getString("relativePath");
            return consumer.equals(owners.get(path)) && files.containsKey(path)
                    ? new JSONObject().put("code", 200).put("url", sign(path))
                    : new JSONObject().put("code", 404).put("message", "No such file");
        }
        return null;
    }

    private MockResponse historyUrl(RecordedRequest request) throws Exception {
        String authorization = String.valueOf(request.getHeader("Authorization"));
        String consumer = MessagingSocket.get().consumerOf(authorization.replaceFirst("^Bearer ", ""));
        if (consumer == null) {
            return new MockResponse().setResponseCode(401);
        }
        String fileId = request.getRequestUrl().queryParameter("fileId");
        for (Map.Entry<String, String> owner : owners.entrySet()) {
            if (owner.getValue().equals(consumer) && owner.getKey().endsWith("/" + fileId) && files.containsKey(owner.getKey())) {
                return json(new JSONObject().put("urlForDownload", sign(owner.getKey())));
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse download(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (!signed(request.getRequestUrl()) || !files.containsKey(path)) {
            return new MockResponse().setResponseCode(signed(request.getRequestUrl()) ? 404 : 401);
        }
        return new MockResponse().setBody(new Buffer().write(files.get(path)));
    }

    private MockResponse upload(RecordedRequest request) {
        if (!signed(request.getRequestUrl())) {
            return new MockResponse().setResponseCode(401);
        }
        files.put(request.getRequestUrl().encodedPath(), request.getBody().readByteArray());
        return new MockResponse().setResponseCode(201);
    }

    private String sign(String path) throws Exception {
        long expires = System.currentTimeMillis() / 1000 + URL_SECONDS;
        return server.url().replaceFirst("^http:", "https:") + path + "?sig=" + signature(path, expires) + "&expires=" + expires;
    }

    private boolean signed(HttpUrl url) {
        try {
            long expires = Long.parseLong(url.queryParameter("expires"));
            return expires >= System.currentTimeMillis() / 1000
                    && signature(url.encodedPath(), expires).equals(url.queryParameter("sig"));
        } catch (Exception e) {
            return false;
        }
    }

    private String signature(String path, long expires) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] sig = mac.doFinal((path + "\n" + expires).getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(sig);
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
