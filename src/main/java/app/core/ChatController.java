package app.core;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.chat.AccountStore;
import app.chat.BrandConnection;
import app.chat.ConversationStore;
import app.chat.DialogStore;
import app.chat.MessageStoreApi;
import app.chat.UserStore;
import app.messaging.SubscriptionManager;
import app.messaging2.AccountManager;
import app.messaging2.ConnectionManager;
import app.resources2.AuthInfo;
import core.HostCallback;
import core.LivePersonCore;
import ma.CompletionCallback;

/**
 * The messaging SDK's hub: the brands' accounts and connections, the stores the sync fills, the
 * requests waiting for a connection, and what the host app is told.
 */
public class ChatController {
    /**
     * Told when a brand's connection has synced.
     */
    public interface BrandUpdateListener {
        void onBrandUpdated(String brandId);
    }

    /**
     * Told when a brand's socket is gone.
     */
    public interface ConnectionObserver {
        void onDisconnected();
    }

    public final HostCallback hostCallback = LivePersonCore.getInstance().getHostCallback();
    public final AccountManager accountManager = new AccountManager();
    public final ConnectionManager connectionManager = new ConnectionManager(this);
    public final ConversationStore conversations = new ConversationStore();
    public final DialogStore dialogs = new DialogStore();
    public final UserStore users = new UserStore();
    /** The message store; set when the message database is built. */
    public MessageStoreApi messages;
    public final SubscriptionManager subscriptions = new SubscriptionManager();
    public final Queue<CompletionCallback> requestQueue = new ConcurrentLinkedQueue<>();

    /** The time of a brand's last sync is kept per brand. */
    public final BrandUpdateListener brandUpdateListener = brandId -> {
        BrandConnection connection = connectionManager.getBrandConnection(brandId);
        if (connection != null) {
            connection.updateLastUpdateTime(System.currentTimeMillis());
        }
    };

    /**
     * The dialogs' subscriptions end with the socket, so the next sync subscribes again.
     */
    public ConnectionObserver getConnectionObserver() {
        return subscriptions::clearSubscriptions;
    }

    /**
     * Connects the consumer to the brand with this login: the first time by making the brand's
     * connection, later, unless connected, by connecting again with a new token.
     */
    public void connect(String brandId, AuthInfo authInfo) {
        AccountStore account = accountManager.addAccount(brandId);
        account.setAuthInfo(authInfo);
        BrandConnection connection = connectionManager.getBrandConnection(brandId);
        if (connection == null) {
            connectionManager.addBrandConnection(brandId);
        } else if (!connection.isConnected()) {
            connection.startConnecting(false, true);
        }
    }

    /**
     * Closes the connections and forgets what they synced.
     */
    public void shutDown() {
        connectionManager.disconnectAll();
        accountManager.clear();
        conversations.clear();
        dialogs.clear();
        users.clear();
        requestQueue.clear();
    }
}
