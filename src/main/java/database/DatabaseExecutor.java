package database;

import app.common.LooperThread;
import app.resources2.ResponseCallback;
import app.threading.IdleCallback;
import logging.Logger;

/**
 * One lazily created worker thread serves every database command. killAll shuts it down and the
 * next execute starts a new one.
 */
public class DatabaseExecutor {
    private static LooperThread executor;
    private static boolean idle;
    private static ResponseCallback<Void, Exception> pendingCallback;

    public static void execute(Runnable runnable) {
        ensureStarted();
        // Cleared so a killAll call waits for the queue to drain before shutting down.
        idle = false;
        // On the worker itself the task runs inline, so a nested execute call runs now rather than
        // after the queued tasks.
        if(!executor.isOnHandlerThread()) {
            executor.post(runnable);
        }
        else{
            runnable.run();
        }
    }

    private static void ensureStarted() {
        // A worker that died of an uncaught error (the database closed under it) is replaced.
        if(executor == null || !executor.isAlive()) {
            pendingCallback = null;
            executor = new LooperThread("DataBase", new IdleCallback() {
                @Override
                public void queueIdle() {
                    idle = true;
                    if(pendingCallback != null) {
                        finishKill(pendingCallback);
                        pendingCallback = null;
                    }
                }
            });
        }
    }

    /**
     * Calls back at once when no live worker exists. Pending tasks are cancelled.
     * Only one deferred callback is kept, so a second call before idle replaces the first.
     */
    public static void killAll(ResponseCallback<Void, Exception> callback) {
        if(executor == null || !executor.isAlive()) {
            executor = null;
            callback.onSuccess(null);
            return;
        }

        Logger.debug("DataBaseExecutor", "killing all...");
        executor.clearAll();
        if(idle) {
            finishKill(callback);
        }
        else{
            // finished once the queue becomes idle
            pendingCallback = callback;
        }
    }

    private static void finishKill(ResponseCallback<Void, Exception> callback) {
        executor.dispose();
        // Cleared so the next execute creates a fresh worker.
        executor = null;
        Logger.debug("DataBaseExecutor", "kill all finished");
        callback.onSuccess(null);
    }

}
