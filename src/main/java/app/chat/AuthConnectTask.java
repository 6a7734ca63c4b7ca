/*
 * Reports through a ResponseCallback once a brand's account holds a token, either right away or
 * after an auth-completed broadcast. It reports an error instead if a connecting-to-server error
 * broadcast arrives first. A synchronized connected flag, shared by the success and failure paths,
 * lets only the first outcome reach the callback and unregister the receiver.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;

import app.messaging2.AccountManager;
import app.resources2.ActionReceiver;
import app.resources2.Command;
import app.resources2.ResponseCallback;

public class AuthConnectTask implements Command
{
    private final AccountManager accountManager;
    private boolean connected = false;
    private String brandId;
    private ResponseCallback<Void, Exception> callback;
    private ActionReceiver receiver;

    public AuthConnectTask(AccountManager accountManager,
                           String brandId,
                           ResponseCallback<Void, Exception> callback)
    {
        this.accountManager = accountManager;
        this.brandId = brandId;
        this.callback = callback;
    }

    /**
     * Synchronized with notifyFailure and checkConnection on this task, so a broadcast thread and
     * the caller's thread cannot both pass the connected check.
     */
    private synchronized void notifySuccess()
    {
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

        callback.onSuccess(null);
    }

    private synchronized void notifyFailure()
    {
        // This method may be triggered on different threads
        if (connected)
        {
            return;
        }

        if (receiver != null)
        {
            receiver.unregister();
        }

        // Failure also sets connected, which blocks any later success; the flag marks the task as
        // finished, not as connected.
        connected = true;

        callback.onError(new Exception("Failed to connect"));
    }

    private boolean isSessionReady()
    {
        return accountManager.getAccount(brandId) != null
                && accountManager.getAccount(brandId).hasToken()
                && !accountManager.getAccount(brandId).isConnectorIdMissing();
    }

    private void registerReceiver()
    {
        receiver = new ActionReceiver.ReceiverBuilder()
                .addAction("BROADCAST_KEY_AUTH_COMPLETED_ACTION")
                .addAction("BROADCAST_CONNECTING_TO_SERVER_ERROR")
                .build(new ActionReceiver.ReceiverListener()
                {
                    @Override
                    public void onBroadcastReceived(Context context, Intent intent)
                    {
                        // Auth completion does not finish the task by itself. It triggers a fresh
                        // readiness check for this task's brand, so a broadcast that arrives while
                        // the account still lacks a token changes nothing.
                        if ("BROADCAST_KEY_AUTH_COMPLETED_ACTION".equals(intent.getAction()))
                        {
                            checkConnection();
                        }
                        else if ("BROADCAST_CONNECTING_TO_SERVER_ERROR".equals(intent.getAction()))
                        {
                            notifyFailure();
                        }
                    }
                });
    }

    private synchronized void checkConnection()
    {
        if (!connected && isSessionReady())
        {
            notifySuccess();
        }
    }

    @Override
    public void execute() {
        tryExecute();
    }

    // Returns true when the session was already ready; otherwise waits for the auth broadcasts.
    public boolean tryExecute() {
        if (isSessionReady()) {
            notifySuccess();
            return true;
        } else {
            // The receiver is registered before the second check. A change between the first check
            // and registration is then caught by that check, and any later change by the
            // broadcast.
            registerReceiver();
            checkConnection();
            return false;
        }
    }

}
