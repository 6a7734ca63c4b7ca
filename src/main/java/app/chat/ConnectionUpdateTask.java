/*
 * Waits until a ConnectionManager reports the brand's connection ready, then unregisters its
 * receiver and runs the callback. Unlike the network task, execute always registers the receiver
 * before checking, so a readiness change cannot slip in between the check and the subscription.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;

import app.messaging2.ConnectionManager;
import app.resources2.ActionReceiver;
import app.resources2.Command;
import logging.Logger;

/**
 * Runs the callback once when the brand's connection is ready, either at once or on the first
 * BROADCAST_AMS_CONNECTION_UPDATE_ACTION broadcast that reports it updated.
 */
public class ConnectionUpdateTask implements Command
{
    private static final String TAG = ConnectionUpdateTask.class.getSimpleName();
    private final ConnectionManager connectionManager;
    private boolean connected = false;
    private String brandId;
    private Runnable callback;
    private ActionReceiver receiver;

    public ConnectionUpdateTask(ConnectionManager connectionManager,
                                String brandId,
                                Runnable callback)
    {
        this.connectionManager = connectionManager;
        this.brandId = brandId;
        this.callback = callback;
    }

    @Override
    public void execute()
    {
        registerReceiver();
        checkConnection();
    }

    /**
     * Shared by the broadcast path and checkConnection. The synchronized connected flag lets only
     * the first caller unregister and run the callback.
     */
    private synchronized void complete()
    {
        // Complete should only run once, even if multiple conditions are simultaneously satisfied.
        // This method may be triggered on different threads
        if (connected)
        {
            return;
        }

        if (receiver != null)
        {
            receiver.unregister();
        }

        connected = true;

        callback.run();
    }

    private void registerReceiver()
    {
        receiver = new ActionReceiver.ReceiverBuilder()
                .addAction("BROADCAST_AMS_CONNECTION_UPDATE_ACTION")
                .build(new ActionReceiver.ReceiverListener()
                {
                    @Override
                    public void onBroadcastReceived(Context context, Intent intent)
                    {
                        Logger.debug(TAG, "received BROADCAST_AMS_CONNECTION_UPDATE_ACTION - call connection update");

                        // Broadcasts whose BROADCAST_AMS_CONNECTION_UPDATE_EXTRA is false or
                        // absent are ignored, and the receiver stays registered. A true value
                        // completes the task without asking connectionManager.
                        if (!intent.getBooleanExtra("BROADCAST_AMS_CONNECTION_UPDATE_EXTRA", false))
                        {
                            return;
                        }

                        complete();
                    }
                });
    }

    private synchronized void checkConnection()
    {
        // Covers a connection that was already ready when execute ran, since an update broadcast
        // may then never arrive.
        if (!connected && connectionManager.isConnectionReady(brandId))
        {
            complete();
        }
    }
}
