package nb;

import app.chat.BrandConnection;
import app.chat.ConnectTask;
import app.chat.FailureReason;
import app.common.BroadcastSender;
import app.common.TaskExecutors;
import app.messaging.AuthFlow;
import app.messaging.TaskCallback;
import app.messaging2.AccountManager;
import app.net.ExponentialBackOff;
import app.resources2.Command;
import app.resources2.ConnectionState;
import app.resources2.ForegroundTracker;
import app.resources2.ResponseCallback;
import core.LivePersonCore;
import core.SdkConfig;
import ga.SocketManager;
import ma.CompletionCallback;

/**
 * A brand's messaging connection: once there is a network, the domain lookup, the login when the
 * account has no token, and the socket. A socket that drops or fails to open is tried again after
 * a growing delay; one closed on purpose stays closed until the next connect. Steps of an earlier
 * try that answer late are ignored.
 */
public class SocketConnection {
    private final ConnectionDependencies dependencies;
    private final ConnectivityCallbacks connectivity;
    private final String brandId;
    private final ConnectionCallbacks callbacks;
    private final ExponentialBackOff backOff = new ExponentialBackOff.Builder().build();

    private ConnectionState state = ConnectionState.CLOSE;
    private int attempt;
    private int backgroundMoves;
    private boolean inBackground;

    public SocketConnection(ConnectionDependencies dependencies, ConnectivityCallbacks connectivity,
                            ForegroundTracker foregroundTracker, String brandId, ConnectionCallbacks callbacks) {
        this.dependencies = dependencies;
        this.connectivity = connectivity;
        this.brandId = brandId;
        this.callbacks = callbacks;
    }

    public synchronized ConnectionState getConnectionState() {
        return state;
    }

    public void execute(Command task) {
        task.execute();
    }

    public synchronized boolean isConnecting() {
        return state == ConnectionState.CONNECTING;
    }

    public synchronized boolean isActive() {
        return state != ConnectionState.CLOSE;
    }

    public synchronized boolean isConnected() {
        return state == ConnectionState.OPEN;
    }

    public synchronized void connect(boolean connectInBackground) {
        if (state != ConnectionState.CLOSE) {
            return;
        }
        state = ConnectionState.CONNECTING;
        final int id = ++attempt;
        callbacks.onConnecting();
        TaskExecutors.execute(() -> new ConnectTask(() -> loadDomains(id)).execute());
    }

    private synchronized boolean isCurrent(int id) {
        return id == attempt && state == ConnectionState.CONNECTING;
    }

    private synchronized boolean close(int id) {
        if (!isCurrent(id)) {
            return false;
        }
        state = ConnectionState.CLOSE;
        return true;
    }

    private void loadDomains(final int id) {
        final AccountManager accounts = dependencies.getAccountManager();
        if (!isCurrent(id)) {
            return;
        }
        accounts.loadDomains(brandId, new ResponseCallback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                if (accounts.getAccount(brandId).hasToken()) {
                    openSocket(id);
                } else {
                    authenticate(id);
                }
            }

            @Override
            public void onError(Exception error) {
                if (isCurrent(id)) {
                    handleSocketProblem();
                }
            }
        });
    }

    private void authenticate(final int id) {
        final AccountManager accounts = dependencies.getAccountManager();
        SdkConfig config = LivePersonCore.getInstance().getConfig();
        if (!isCurrent(id) || config == null) {
            return;
        }
        AuthFlow.authenticate(accounts.getAccount(brandId), accounts.getDomain(brandId, "idp"), brandId,
                config.getProperties().getAppId(), new AuthFlow.AuthFlowListener() {
                    @Override
                    public void onTokenReceived(String token) {
                        if (isCurrent(id)) {
                            accounts.setAccountToken(brandId, token);
                            accounts.getAccount(brandId).broadcastAuthCompleted();
                            openSocket(id);
                        }
                    }

                    @Override
                    public void onFailure(FailureReason reason, Exception exception) {
                        if (!close(id)) {
                            return;
                        }
                        if (reason == FailureReason.USER_EXPIRED) {
                            // The cached anonymous login is gone: the next connect starts a new one.
                            accounts.getAccount(brandId).setNonAuthCode(null);
                            callbacks.onUserExpired();
                        } else {
                            callbacks.onError(reason, exception.getMessage());
                        }
                    }
                });
    }

    private void openSocket(final int id) {
        AccountManager accounts = dependencies.getAccountManager();
        BrandConnection connection = dependencies.getConnectionManager().getBrandConnection(brandId);
        if (!isCurrent(id) || connection == null) {
            return;
        }
        connection.registerSocket().setPendingCallback(new TaskCallback() {
            @Override
            public void onSuccess() {
                synchronized (SocketConnection.this) {
                    if (!isCurrent(id)) {
                        return;
                    }
                    state = ConnectionState.OPEN;
                    backOff.reset();
                }
                callbacks.onConnected();
            }

            @Override
            public void onFailure(FailureReason reason, Exception exception) {
                if (isCurrent(id)) {
                    handleSocketProblem();
                }
            }
        });
        SocketManager.getInstance().connect(accounts.getMessagingWebSocketUrl(brandId), accounts.getMessagingUrlWithToken(brandId));
    }

    /**
     * Closes the connection on purpose; requests waiting for it are dropped.
     */
    public void disconnect() {
        synchronized (this) {
            attempt++;
            state = ConnectionState.CLOSE;
        }
        SocketManager.getInstance().disconnect(dependencies.getAccountManager().getMessagingWebSocketUrl(brandId));
        callbacks.onDisconnectedAndClear();
    }

    /**
     * The socket dropped or could not be made: tries again after the back-off's next delay, or
     * reports the failure once the back-off gives up. A connection closed on purpose is left
     * closed.
     */
    public void handleSocketProblem() {
        final int id;
        synchronized (this) {
            if (state == ConnectionState.CLOSE) {
                return;
            }
            state = ConnectionState.CLOSE;
            id = ++attempt;
        }
        SocketManager.getInstance().disconnect(dependencies.getAccountManager().getMessagingWebSocketUrl(brandId));
        callbacks.onDisconnected();
        if (!connectivity.isNetworkConnected()) {
            // The next try waits for the network instead.
            connect(false);
            return;
        }
        backOff.computeNextBackOff();
        long delay = backOff.getNextBackOffMillis();
        if (delay < 0) {
            backOff.reset();
            callbacks.onError(FailureReason.OPEN_SOCKET, "The socket could not be opened again");
            return;
        }
        TaskExecutors.executeDelayed(() -> {
            synchronized (SocketConnection.this) {
                if (attempt == id) {
                    connect(false);
                }
            }
        }, delay);
    }

    /**
     * Runs the request now if the connection is open, else queues it for the next sync.
     */
    public void send(CompletionCallback callback) {
        if (isConnected()) {
            callback.onComplete();
        } else {
            dependencies.getController().requestQueue.add(callback);
        }
    }

    /**
     * While a service keeps the app running, going to the background keeps the connection.
     */
    public synchronized void onServiceStarted() {
        backgroundMoves++;
    }

    public void onServiceStopped() {
        if (inBackground) {
            disconnect();
        }
    }

    /**
     * The connection closes once the app has been in the background for this long.
     */
    public void moveToBackground(long timeInBackground) {
        final int move;
        synchronized (this) {
            inBackground = true;
            move = ++backgroundMoves;
        }
        TaskExecutors.executeDelayed(() -> {
            if (move == backgroundMoves) {
                disconnect();
            }
        }, timeInBackground);
    }

    public void moveToForeground() {
        synchronized (this) {
            inBackground = false;
            backgroundMoves++;
        }
        connect(false);
    }

    /**
     * A try waiting for the network goes on; a closed connection connects.
     */
    public void onNetworkAvailable() {
        BroadcastSender.sendBroadcast("CONNECTION_CONNECTED");
        connect(false);
    }

    public void onNetworkLost() {
        handleSocketProblem();
    }
}
