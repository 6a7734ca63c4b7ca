package timeout;

import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.messaging.request.RequestCallback;
import app.resources2.ApiClientHolder;

/**
 * The sends waiting for the server's answer, by event id, each with the time it may wait. One
 * that is not answered in time is reported to the callback: first as a result (the time it
 * expired, its event id and why), then as an error for its event id.
 */
public class TimeoutQueue {
    private final RequestCallback callback;
    private final Map<String, Runnable> waiting = new ConcurrentHashMap<>();

    public TimeoutQueue(RequestCallback callback) {
        this.callback = callback;
    }

    public void add(final String eventId, long timeoutMillis) {
        Runnable expiry = new Runnable() {
            @Override
            public void run() {
                if (waiting.remove(eventId, this)) {
                    callback.onResult(String.valueOf(System.currentTimeMillis()), eventId, "timeout");
                    callback.onError(eventId);
                }
            }
        };
        remove(eventId);
        waiting.put(eventId, expiry);
        handler().postDelayed(expiry, timeoutMillis);
    }

    /**
     * The send was answered.
     */
    public void remove(String eventId) {
        Runnable expiry = waiting.remove(eventId);
        if (expiry != null) {
            handler().removeCallbacks(expiry);
        }
    }

    public void cancelAll() {
        for (String eventId : waiting.keySet()) {
            remove(eventId);
        }
    }

    private static Handler handler() {
        return ApiClientHolder.instance.getHandler();
    }
}
