package handlers;

import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.PushMessage;

/**
 * Hands the pushes that open the app to the wrapper: the notification's bundle carries its action
 * ("game", "external", "internal", "deeplink") under "action" and its link under "url". A push
 * opened before the wrapper attaches waits until it does.
 */
public final class PushHandler {
    public interface Listener {
        void handlePushAction(PushMessage message, String actionId, String actionValue);

        void onNotificationOpened(Bundle extras, String action);
    }

    private boolean attached;
    private Bundle pending;

    public String extractUrl(Bundle extras) {
        return extras.getString("url", "");
    }

    public void handleIntent(Intent intent, Listener listener) {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey("action")) {
            return;
        }
        if (attached) {
            listener.onNotificationOpened(extras, extras.getString("action"));
        } else {
            pending = extras;
        }
    }

    /**
     * The wrapper is ready for pushes: the one that waited, if any, is handed over now.
     */
    public void attach(Listener listener) {
        attached = true;
        if (pending != null) {
            Bundle extras = pending;
            pending = null;
            listener.onNotificationOpened(extras, extras.getString("action"));
        }
    }
}
