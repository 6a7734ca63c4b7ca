/*
 * Sends each HttpRequest asynchronously through one shared OkHttp client whose interceptor is
 * ServerUrls, optionally pinning certificates and bounding the whole call. The outcome then goes
 * to one of three places: network failures and non-2xx answers reach the request's string callback
 * as errors, successful ImageRequests reach their response callback, and other successes reach the
 * string callback as body text. executeDelayed waits on a separate scheduler thread and then calls
 * execute.
 */
package app.dispatch;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.http.HttpRequest;
import app.http.ImageRequest;
import modules.ServerUrls;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the messaging SDK's requests and hands each answer to the request's callback, on the
 * client's thread. A status outside 2xx is an error whose message ends with "body:" and the body.
 */
public final class Dispatcher {
    /**
     * Shared by every call; pinned variants are derived with newBuilder, so they reuse its
     * connection pool and interceptor.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ServerUrls()).build();
    /**
     * One daemon thread, so pending delayed requests never run their waits in parallel and never
     * keep the process alive.
     */
    private static final ScheduledExecutorService delays = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "messaging-retries");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(final HttpRequest request) {
        Request built = request.toRequest();
        OkHttpClient pinned = client;
        // Pins only the request's own host; a null or empty list uses the shared client unchanged.
        if (request.getCertificates() != null && !request.getCertificates().isEmpty()) {
            pinned = client.newBuilder().certificatePinner(new CertificatePinner.Builder()
                    .add(built.url().host(), request.getCertificates().toArray(new String[0])).build()).build();
        }
        Call call = pinned.newCall(built);
        if (request.getTimeout() > 0) {
            // Covers the whole call, from connecting through reading the body; for example, 5000
            // fails the call after five seconds in total.
            call.timeout().timeout(request.getTimeout(), TimeUnit.MILLISECONDS);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                request.getCallback().onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A successful image response goes unread here so its callback can read the bytes;
                // failed image requests fall through to the error path below.
                if (response.isSuccessful() && request instanceof ImageRequest) {
                    ((ImageRequest) request).getResponseCallback().onSuccess(response);
                    return;
                }
                // Reading the body as text consumes and closes it.
                String body = response.body().string();
                if (response.isSuccessful()) {
                    request.getCallback().onSuccess(body);
                } else {
                    request.getCallback().onError(new IOException("HTTP " + response.code() + " body:" + body));
                }
            }
        });
    }

    public static void executeDelayed(final HttpRequest request, int delayMillis) {
        delays.schedule(() -> execute(request), delayMillis, TimeUnit.MILLISECONDS);
    }
}
