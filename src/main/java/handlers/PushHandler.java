package handlers;

import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Hands the pushes to the wrapper: Airship's pushes and their action buttons' taps, and the
 * notifications that open the app, whose bundle carries its action ("game", "external",
 * "internal", "deeplink") under "action" and its link under "url". It lives as long as the app,
 * so what arrives before the wrapper attaches waits until it does.
 */
public final class PushHandler implements UAirship.PushListener {
    public interface Listener {
        void handlePushAction(PushMessage message, String actionId, String actionValue);

        void onNotificationOpened(Bundle extras, String action);
    }

    private Listener attached;
    private final List<Consumer<Listener>> pending = new ArrayList<>();

    public String extractUrl(Bundle extras) {
        return extras.getString("url", "");
    }

    public void handleIntent(Intent intent, Listener listener) {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey("action")) {
            return;
        }
        hand(listener, wrapper -> wrapper.onNotificationOpened(extras, extras.getString("action")));
    }

    @Override
    public void onPush(PushMessage message, String actionId, String actionValue) {
        hand(attached, wrapper -> wrapper.handlePushAction(message, actionId, actionValue));
    }

    @Override
    public void onNotificationOpened(PushMessage message) {
        handleIntent(new Intent().putExtras(message.getPushBundle()), attached);
    }

    /** Hands a push to the wrapper if it is the one attached, else keeps it for the next one. */
    private void hand(Listener listener, Consumer<Listener> push) {
        if (listener != null && listener == attached) {
            push.accept(listener);
        } else {
            pending.add(push);
        }
    }

    /**
     * The wrapper is ready for pushes: the ones that waited, if any, are handed over now.
     */
    public void attach(Listener listener) {
        attached = listener;
        while (!pending.isEmpty()) {
            pending.remove(0).accept(listener);
        }
    }

    /** The wrapper is gone: pushes wait for the next one. */
    public void detach(Listener listener) {
        if (attached == listener) {
            attached = null;
        }
    }
}
