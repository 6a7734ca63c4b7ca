/*
 * Runs one brand's chat connection from first connect until the socket is ready to use. The
 * constructor builds a SocketConnection from three callback objects backed by the controller, and
 * runs a ConnectTask right away. Socket events come in through SocketListener. An open socket
 * settles any pending task callback and then fetches updates with SequentialTaskCommand; when that
 * succeeds, the socket is marked ready and the brand updated. A close code routes to token expiry,
 * certificate error or onSocketProblem, which hands recovery to the connection. The socketReady
 * and isUpdated flags and the per-brand lastUpdateTime are shared state, and each change to them
 * is broadcast to listeners.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.common.BroadcastSender;
import app.prefs.AppPreferences;
import app.messaging.TaskCallback;
import app.messaging2.AccountManager;
import app.messaging2.ConnectionManager;
import app.command.SequentialTaskCommand;
import org.json.JSONObject;

import app.core.ChatController;
import app.resources2.ActionReceiver;
import app.resources2.Connectivity;
import app.resources2.ForegroundTracker;
import app.resources2.ResponseCallback;
import ga.SocketManager;
import ga.SocketState;
import ha.SocketEventListener;
import ma.CompletionCallback;
import na.ConnectTask;
import nb.ConnectionCallbacks;
import nb.ConnectionDependencies;
import nb.ConnectivityCallbacks;
import nb.SocketConnection;
import logging.Logger;

public class BrandConnection {
    protected static final String TAG = BrandConnection.class.getSimpleName();

    protected final ChatController controller;
    protected AppPreferences preferences;

    protected String brandId;

    protected long timeOffset;
    /**
     * Zero means the brand has never been updated; isNeverUpdated and updateLastUpdateTime both
     * test for it.
     */
    protected long lastUpdateTime;
    private boolean connectEnabled = true;
    private ActionReceiver certErrorReceiver = null;

    protected SocketConnection connection;

    /**
     * Created once in the constructor. registerSocket and unregisterSocket pass this same instance
     * to SocketManager, so both calls name the same listener.
     */
    protected SocketListener socketListener;
    /**
     * Changes only through setUpdated, which broadcasts only when the value flips.
     */
    private boolean isUpdated = false;
    private boolean backgroundMode = false;
    private boolean socketReady = false;

    /**
     * Turns SocketManager events into calls on this brand's connection, on the state machine and
     * on the host callbacks.
     */
    public class SocketListener implements SocketEventListener {
        /**
         * A one-shot callback for whoever is waiting on a socket open. It is cleared after success
         * or failure, so it fires at most once. While it is null, an ERROR or CLOSED state counts
         * as a lost socket rather than a failed open.
         */
        private TaskCallback pendingCallback;

        @Override
        public void onDisconnected(String cause, int code) {
            Logger.logFlow(TAG, "LOGIN_FLOW", "onDisconnected, reason " + cause + " code " + code);
            // Code 0 is ignored. 4401 or 4407 disconnects and reports an expired token. 1200
            // disconnects and passes cause as the certificate error details. Any other code, such
            // as 1006, goes to onSocketProblem.
            switch (code) {
                case 0:
                    break;
                // Token expired
                case 4407:
                case 4401:
                    disconnect();
                    notifyTokenExpired();
                    break;
                case 1200:
                    disconnect();
                    //Invalid certificate
                    notifyInvalidCertificate(cause);
                    break;
                default:
                    // On default, notify the socket problem to the State machine
                    Logger.logFlow(TAG, "LOGIN_FLOW", "on disconnect:  code " + code + ", Notify socket closed to state machine");
                    onSocketProblem();
                    break;
            }
        }

        @Override
        public void onStateChanged(SocketState state) {
            Logger.logFlow(TAG, "LOGIN_FLOW", "onStateChanged with state " + state.name());
            switch (state) {
                // The state machine and the callback are told only when an open was awaited. The
                // broadcast and the update fetch run in both cases.
                case OPEN:
                    if (pendingCallback != null) {
                        Logger.logFlow(TAG, "LOGIN_FLOW", "Notify socket open successfully to task callback");

                        // Notify to the state machine
                        ConnectionStateMachine.onSocketOpened();

                        // Callback
                        pendingCallback.onSuccess();
                        pendingCallback = null;
                    } else {
                        Logger.i(TAG, "Notify socket open successfully but callback is null - CHECK THIS OUT!");
                    }
                    // Notify that the socket is open
                    BroadcastSender.sendBroadcast("BROADCAST_SOCKET_OPEN_ACTION");

                    // The socket opened, but it is not marked ready yet; startGetUpdates sets that
                    // only after the updates succeed.
                    onSocketOpen();
                    break;
                case ERROR:
                case CLOSED:
                    // With a waiting callback, the close is reported as an OPEN_SOCKET failure of
                    // the open attempt. Without one, it is treated as a drop of a working socket.
                    if (pendingCallback != null) {
                        Logger.logFlow(TAG, "LOGIN_FLOW", "Notify error to task callback");
                        pendingCallback.onFailure(FailureReason.OPEN_SOCKET, new Exception("Open Socket - " + state.name()));
                        pendingCallback = null;
                    } else {
                        Logger.i(TAG, "Notify socket closed to state machine");
                        onSocketProblem();
                    }
                    break;
            }
        }

        @Override
        public void onNotification(JSONObject frame) {
            // Every incoming frame goes to the controller, tagged with this brand's id.
            controller.onNotification(brandId, frame);
        }

        /**
         * Call this before the socket opens, so that the next OPEN, ERROR or CLOSED settles it.
         * Calling it again replaces a callback that has not fired, and the old one is never
         * called.
         */
        public void setPendingCallback(TaskCallback callback) {
            this.pendingCallback = callback;
        }
    }

    /**
     * Reads the last update time per brand, which is stored as 0 until a first update.
     * initConnection runs last because the callbacks and the connect task use brandId and controller
     * set above.
     */
    public BrandConnection(ChatController controller, String brandId) {
        this.controller = controller;
        preferences = AppPreferences.getInstance();
        // The brand id comes from the parameter, because the field is assigned on the next line.
        // The stored value defaults to 0, which means never updated.
        lastUpdateTime = preferences.getLong("KEY_PREF_LAST_UPDATE_TIME", brandId, 0L);
        this.brandId = brandId;
        socketListener = new SocketListener();

        // Any "certificate_error_action" broadcast is reported to the host as an
        // INVALID_CERTIFICATE connection error.
        certErrorReceiver = new ActionReceiver.ReceiverBuilder()
            .addAction("certificate_error_action")
            .build(new ActionReceiver.ReceiverListener() {
                @Override
                public void onBroadcastReceived(Context context, Intent intent) {
                    controller.hostCallback.onConnectionError(FailureReason.INVALID_CERTIFICATE, "Certificate Error");
                }
            });

        initConnection();
    }

    private void notifyUserExpired() {
        Logger.logFlow(TAG, "LOGIN_FLOW", brandId + ": notifying host app user expired!");
        controller.hostCallback.onUserExpired();
    }

    /**
     * Sends a broadcast keyed by brand and calls the host callback. It runs only from setUpdated,
     * when the flag really changes.
     */
    private void broadcastConnectionUpdate(boolean isUpdated) {
        Bundle extras = new Bundle();
        extras.putString("BROADCAST_KEY_BRAND_ID", brandId);
        extras.putBoolean("BROADCAST_AMS_CONNECTION_UPDATE_EXTRA", isUpdated);
        BroadcastSender.sendBroadcastWithExtras("BROADCAST_AMS_CONNECTION_UPDATE_ACTION", extras);

        controller.hostCallback.onConnectionUpdated(isUpdated);
    }

    /**
     * Both flags are reset before the observer is told, and each reset broadcasts, so observers
     * already see the brand as not ready.
     */
    private void onDisconnected() {
        Logger.logFlow(TAG, "LOGIN_FLOW", brandId + ": disconnected!");
        setUpdated(false);
        setSocketReady(false);
        unregisterSocket();
        controller.getConnectionObserver().onDisconnected();
    }

    /**
     * Reads socketReady through isSocketReady, so it must run after the field is written, as
     * setSocketReady does.
     */
    private void broadcastSocketReady(){
        Bundle extras = new Bundle();
        extras.putBoolean("BROADCAST_KEY_SOCKET_READY_EXTRA", isSocketReady());
        extras.putString("BROADCAST_KEY_BRAND_ID", brandId);
        BroadcastSender.sendBroadcastWithExtras("BROADCAST_KEY_SOCKET_READY_ACTION", extras);
    }

    private ConnectionCallbacks createConnectionCallbacks() {
        return new ConnectionCallbacks() {
            @Override
            public void onConnecting() {
                BroadcastSender.sendBroadcast("BROADCAST_START_CONNECTING");
                ConnectionStateMachine.onStartConnecting();
                Logger.logFlow(TAG, "LOGIN_FLOW", "Start connecting for brand: " + brandId);
            }

            @Override
            public void onConnected() {
                Logger.logFlow(TAG, "LOGIN_FLOW", "On connected for brand: " + brandId);
                ConnectionStateMachine.onConnected();
            }

            @Override
            public void onError(FailureReason reason, String details) {
                controller.hostCallback.onConnectionError(reason, details);
                BroadcastSender.sendBroadcast("BROADCAST_CONNECTING_TO_SERVER_ERROR");
            }

            @Override
            public void onTokenExpired() {
                notifyTokenExpired();
            }

            @Override
            public void onUserExpired() {
                notifyUserExpired();
            }

            // A plain disconnect also informs the state machine.
            @Override
            public void onDisconnected() {
                BrandConnection.this.onDisconnected();
                ConnectionStateMachine.onDisconnected();
            }

            // This variant empties the controller's request queue instead and does not call the
            // state machine.
            @Override
            public void onDisconnectedAndClear() {
                BrandConnection.this.onDisconnected();
                controller.requestQueue.clear();
            }
        };
    }

    private ConnectivityCallbacks createConnectivityCallbacks() {
        return new ConnectivityCallbacks() {
            @Override
            public boolean isNetworkConnected() {
                return Connectivity.isNetworkAvailable();
            }

        };
    }

    /**
     * Each getter reads the controller field when it is called, so the connection sees whatever
     * store the controller holds at that moment.
     */
    private ConnectionDependencies createDependencies() {
        return new ConnectionDependencies() {
            @Override
            public AccountManager getAccountManager() {
                return controller.accountManager;
            }

            @Override
            public DialogStore getDialogStore() {
                return controller.dialogs;
            }

            @Override
            public MessageStoreApi getMessageStore() {
                return controller.messages;
            }

            @Override
            public UserStore getUserStore() {
                return controller.users;
            }

            @Override
            public ConnectionManager getConnectionManager() {
                return controller.connectionManager;
            }

            @Override
            public ChatController getController() {
                return controller;
            }
        };
    }

    /**
     * The socket is marked ready, and the connection updated, only after the updates succeed. A failure goes through
     * onSocketProblem, the same way as a dropped socket.
     */
    private void startGetUpdates(){
        // On success the steps run in a fixed order: state machine, then socketReady, then
        // isUpdated. setUpdated calls brandUpdateListener, so that listener already sees
        // isSocketReady() as true.
        SequentialTaskCommand command = new SequentialTaskCommand(controller, brandId, new ResponseCallback(){
            @Override
            public void onSuccess(Object response) {
                Logger.logFlow(TAG, "LOGIN_FLOW", "getUpdates - Socket connection updates Success");
                ConnectionStateMachine.onUpdatesReceived();
                setSocketReady(true);
                setUpdated(true);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.logFlow(TAG, "LOGIN_FLOW", "getUpdates - Error. " + throwable.getMessage());
                onSocketProblem();
            }
        });
        command.execute();
    }

    /**
     * Runs once, from the constructor. The ConnectTask is built from the connection's state at
     * that moment.
     */
    private void initConnection(){
        // Set callbacks
        ConnectionCallbacks callbacks = createConnectionCallbacks();
        ConnectivityCallbacks connectivityCallbacks = createConnectivityCallbacks();
        ConnectionDependencies dependencies = createDependencies();

        connection = new SocketConnection(dependencies, connectivityCallbacks, ForegroundTracker.getInstance(), brandId, callbacks);

        ConnectTask task = new ConnectTask(connection.getConnectionState(), connection);
        connection.execute(task);
    }

    private void notifyInvalidCertificate(String details){
        Logger.logFlow(TAG, "LOGIN_FLOW", brandId + ": notifying host app invalid certificate");

        // Update listener
        controller.hostCallback.onConnectionError(FailureReason.INVALID_CERTIFICATE, details);

        // Notify existing Activity
        BroadcastSender.sendBroadcast("BROADCAST_CONNECTING_TO_SERVER_ERROR");
    }

    private void notifyTokenExpired() {
        Logger.logFlow(TAG, "LOGIN_FLOW", brandId + ": notifying host app token expired!");
        controller.hostCallback.onTokenExpired();
    }


    /**
     * Notify the connection that there was a problem in the Socket Connection.
     */
    protected void onSocketProblem(){
        Logger.logFlow(TAG, "LOGIN_FLOW", "onSocketProblem for brand " + brandId);
        connection.handleSocketProblem();
    }

    /**
     * Register the socket to listen for socket changes
     * @return socket listener
     */
    public SocketListener registerSocket() {
        String socketUrl = controller.accountManager.getMessagingWebSocketUrl(brandId);
        String connectionUrl = controller.accountManager.getMessagingUrlWithToken(brandId);
        Logger.logFlow(TAG, "LOGIN_FLOW", "Register socket for brand " + brandId + ", connectionUrl = " + connectionUrl);
        SocketManager.getInstance().register(socketUrl, socketListener);
        return socketListener;
    }

    /**
     * On service started
     */
    public void serviceStarted(){
        Logger.logFlow(TAG, "LOGIN_FLOW", "serviceStarted for brand " + brandId);
        connection.onServiceStarted();
    }

    /**
     * On service stopped
     */
    public void serviceStopped(){
        Logger.logFlow(TAG, "LOGIN_FLOW", "serviceStopped for brand " + brandId);
        connection.onServiceStopped();
    }

    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setConnectEnabled(boolean connectEnabled) {
        this.connectEnabled = connectEnabled;
    }

    /**
     * Does nothing when the value is unchanged, so repeated successes do not broadcast again.
     * onBrandUpdated fires only on a change from false to true.
     */
    public void setUpdated(boolean isUpdated) {
        if (isUpdated != this.isUpdated) {
            Logger.traceFlow(TAG, "LOGIN_FLOW", brandId + ": setIsUpdated = " + isUpdated);
            this.isUpdated = isUpdated;
            broadcastConnectionUpdate(this.isUpdated);

            if (this.isUpdated) {
                controller.brandUpdateListener.onBrandUpdated(brandId);
            }
        }
    }

    /**
     * Update last update time
     * @param lastUpdateTime time of the update
     * @return true if it was the first update
     */
    public boolean updateLastUpdateTime(long lastUpdateTime) {
        // This is checked before the overwrite. If the stored value is 0 and the call passes 1500,
        // it returns true; a later call returns false. Passing 0 makes the brand count as never
        // updated again.
        boolean isFirstUpdate = this.lastUpdateTime == 0;

        preferences.setLong("KEY_PREF_LAST_UPDATE_TIME", brandId, lastUpdateTime);
        this.lastUpdateTime = lastUpdateTime;
        return isFirstUpdate;
    }

    /**
     * Broadcasts on every call, even when the value is unchanged.
     */
    public void setSocketReady(boolean socketReady){
        this.socketReady = socketReady;
        broadcastSocketReady();
    }

    /**
     * Pass the given callback to the connection
     */
    public void sendRequest(CompletionCallback callback) {
        connection.send(callback);
    }

    /**
     * Connect to the Brand
     */
    public void startConnecting(boolean connectInBackground, boolean clearToken) {
        Logger.logFlow(TAG, "LOGIN_FLOW", "startConnecting for brand, connectInBackground = " + connectInBackground);
        // The call is ignored while a connect is already running. With clearToken set, the brand's
        // account token is set to null before connecting.
        if(!connection.isConnecting()){
            Logger.logFlow(TAG, "LOGIN_FLOW", "startConnecting for brand clearToken = " + clearToken);
            if(clearToken) {
                controller.accountManager.setAccountToken(brandId, null);
            }
            connection.connect(connectInBackground);
        }
    }

    /**
     * Start disconnecting the Brand
     */
    public void disconnect(){
        Logger.logFlow(TAG, "LOGIN_FLOW", "startDisconnecting for brand " + brandId);
        connection.disconnect();
    }

    /**
     * Unregister the socket to listen for socket changes
     */
    public void unregisterSocket() {
        String socketUrl = controller.accountManager.getMessagingWebSocketUrl(brandId);
        String connectionUrl = controller.accountManager.getMessagingUrlWithToken(brandId);
        Logger.logFlow(TAG, "LOGIN_FLOW", "Unregister socket for brand " + brandId + ", connectionUrl = " + connectionUrl);
        SocketManager.getInstance().unregister(socketUrl, socketListener);
    }

    public long getTimeOffset(){
        return timeOffset;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    protected void onSocketOpen(){
        Logger.i(TAG, "Socket open - starting updating data...");
        startGetUpdates();
    }

    /**
     * Execute a connect task if the connection is not active
     */
    public void connectIfNeeded() {
        // Tests isActive rather than isConnecting, and runs a fresh ConnectTask the same way the
        // constructor does.
        if (!connection.isActive()) {
            ConnectTask task = new ConnectTask(connection.getConnectionState(), connection);
            connection.execute(task);
        }
    }

    public boolean isBackgroundMode() {
        return backgroundMode;
    }

    public boolean isConnecting(){
        return connection.isConnecting();
    }

    public boolean isConnectEnabled() {
        return connectEnabled;
    }

    public boolean isNeverUpdated() {
        return lastUpdateTime == 0;
    }

    /**
     * @return Whether the connection is connected
     */
    public boolean isConnected(){
        synchronized(this){
            return connection.isConnected();
        }
    }

    /**
     * Socket is Ready if it was connected and already sync data
     */
    public boolean isSocketReady(){
        return socketReady;
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    /**
     * Move to Background
     */
    public void moveToBackground(long timeInBackground) {
        Logger.logFlow(TAG, "LOGIN_FLOW", "moveToBackground for brand " + brandId);
        connection.moveToBackground(timeInBackground);
    }

    /**
     * Move to Foreground
     */
    public void moveToForeground() {
        Logger.logFlow(TAG, "LOGIN_FLOW", "moveToForeground for brand " + brandId);
        connection.moveToForeground();
    }

    /**
     * The network is available
     */
    public void onNetworkAvailable() {
        Logger.traceFlow(TAG, "LOGIN_FLOW", "networkAvailable: brand " + brandId);
        connection.onNetworkAvailable();
    }

    /**
     * The network is lost
     */
    public void onNetworkLost() {
        Logger.traceFlow(TAG, "LOGIN_FLOW", "networkLost: brand " + brandId);
        connection.onNetworkLost();
    }
}
