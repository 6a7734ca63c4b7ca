/*
 * Runs a Runnable once the network is available: immediately if it already is, otherwise on the
 * first CONNECTION_CONNECTED broadcast. The synchronized complete method guards the connected
 * flag, so the callback runs at most once and the receiver is unregistered before it runs.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;

import app.resources2.ActionReceiver;
import app.resources2.Command;
import app.resources2.Connectivity;

public class ConnectTask implements Command
{
    protected ActionReceiver receiver;
    protected boolean connected = false;
    protected Runnable callback;

    public ConnectTask(Runnable callback)
    {
        this.callback = callback;
    }

    @Override
    public void execute()
    {
        if (Connectivity.isNetworkAvailable())
        {
            complete();
        } else
        {
            // Registering first and then re-checking closes the gap in which the network comes up
            // between the first check and registration.
            registerReceiver();
            checkConnection();
        }
    }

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
                .addAction("CONNECTION_CONNECTED")
                .build(new ActionReceiver.ReceiverListener()
                {
                    @Override
                    public void onBroadcastReceived(Context context, Intent intent)
                    {
                        // Any CONNECTION_CONNECTED broadcast completes the task without consulting
                        // Connectivity again.
                        complete();
                    }
                });
    }

    private synchronized void checkConnection()
    {
        if (!connected && Connectivity.isNetworkAvailable())
        {
            complete();
        }
    }
}
