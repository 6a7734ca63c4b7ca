/*
 * Each call starts a new thread, and the callback runs on that thread, not the main one.
 */
package campaign;

import com.neolane.android.v1.Neolane;
import com.neolane.android.v1.NeolaneException;

import java.io.IOException;

/**
 * Reports a push's opening to the campaign tracker off the main thread.
 */
public final class NeolaneSender {
    public interface Callback {
        void onError(NeolaneException error, Object userData);

        void onSuccess(String response, Object userData);

        void onIoError(IOException error, Object userData);
    }

    private final Neolane client;

    public NeolaneSender(Neolane client) {
        this.client = client;
    }

    public void sendEvent(Integer messageId, String deliveryId, Callback callback) {
        new Thread(() -> {
            try {
                // The tracker's response goes to onSuccess, and a NeolaneException goes to
                // onError. userData is null in both cases.
                callback.onSuccess(client.notifyOpening(messageId, deliveryId), null);
            } catch (NeolaneException e) {
                callback.onError(e, null);
            }
        }).start();
    }
}
