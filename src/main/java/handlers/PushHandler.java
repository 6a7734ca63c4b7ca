package handlers;

import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.PushMessage;

/**
 * Hands the pushes that open the app to the wrapper: the notification's bundle carries its action
 * ("game", "external", "internal", "deeplink") under "action" and its link under "url".
 */
public final class PushHandler {
    public interface Listener {
        void handlePushAction(PushMessage message, String actionId, String actionValue);

        void onNotificationOpened(Bundle extras, String action);
    }

    private Listener listener;

    public String extractUrl(Bundle extras) {
        return extras.getString("url", "");
    }

    public void handleIntent(Intent intent, Listener listener) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("action")) {
            listener.onNotificationOpened(extras, extras.getString("action"));
        }
    }

    /**
     * From now on the listener gets the actions of the pushes that the user opens.
     */
    public void attach(Listener listener) {
        this.listener = listener;
    }
}
