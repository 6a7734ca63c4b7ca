/*
 * Looks up the user's jurisdiction with one OkHttp call per start, parses the body with Moshi into
 * a JurisdictionResponse and posts the result to the callback on the main looper. Network failures
 * and non-success statuses are logged through ErrorLogger and never reach the callback, so a
 * caller waiting on it hears nothing in those cases.
 */
package handlers;

import android.os.Handler;
import android.os.Looper;

import com.dalribex.data.helper.model.JurisdictionResponse;
import com.squareup.moshi.Moshi;

import java.io.IOException;

import logging.ErrorLogger;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Starts the login flow by looking up the user's jurisdiction; the answer is handed to the
 * callback on the main thread.
 */
public final class LoginFlowStarter {
    public interface Callback {
        void onJurisdictionResolved(JurisdictionResponse response);
    }

    private final OkHttpClient client;
    private final String jurisdictionUrl;

    public LoginFlowStarter(OkHttpClient client, String jurisdictionUrl) {
        this.client = client;
        this.jurisdictionUrl = jurisdictionUrl;
    }

    public void start(Callback callback) {
        Request request = new Request.Builder().url(jurisdictionUrl).build();
        // enqueue runs the call on OkHttp's dispatcher, so start returns at once and both
        // callbacks below run on a background thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ErrorLogger.logError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The try-with-resources closes the response and its body on every path, including
                // when the status check throws.
                try (Response answer = response) {
                    if (!answer.isSuccessful()) {
                        // Thrown inside the try so the catch below logs it like a read error; a
                        // 404, for example, is logged as "Jurisdiction lookup failed: 404".
                        throw new IOException("Jurisdiction lookup failed: " + answer.code());
                    }
                    // fromJson reads straight from the body's source, so it has to finish before
                    // the response is closed at the end of the try.
                    JurisdictionResponse result = new Moshi.Builder().build()
                            .adapter(JurisdictionResponse.class).fromJson(answer.body().source());
                    // Only the parsed result crosses to the main thread, so the callback can touch
                    // views.
                    new Handler(Looper.getMainLooper()).post(() -> callback.onJurisdictionResolved(result));
                } catch (IOException e) {
                    ErrorLogger.logError(e);
                }
            }
        });
    }
}
