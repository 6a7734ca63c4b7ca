/*
 * Wraps a BroadcastReceiver on the app's LocalBroadcastManager. The builder collects actions into
 * one IntentFilter, and build creates a receiver that registers itself at once and forwards each
 * matching broadcast to the listener. It stays registered until unregister is called, and
 * ApiClientHolder's application context must be set before build.
 */
package app.resources2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A local broadcast receiver for a set of actions, registered when it is built and kept until
 * {@link #unregister()}.
 */
public final class ActionReceiver {
    public interface ReceiverListener {
        void onBroadcastReceived(Context context, Intent intent);
    }

    public static final class ReceiverBuilder {
        private final IntentFilter filter = new IntentFilter();

        public ReceiverBuilder addAction(String action) {
            filter.addAction(action);
            return this;
        }

        public ActionReceiver build(ReceiverListener listener) {
            return new ActionReceiver(filter, listener);
        }
    }

    private final BroadcastReceiver receiver;

    private ActionReceiver(IntentFilter filter, final ReceiverListener listener) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onBroadcastReceived(context, intent);
            }
        };
        // Registration happens in the constructor, so a built receiver is already listening when
        // build returns.
        LocalBroadcastManager.getInstance(ApiClientHolder.instance.getApplicationContext()).registerReceiver(receiver, filter);
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(ApiClientHolder.instance.getApplicationContext()).unregisterReceiver(receiver);
    }
}
