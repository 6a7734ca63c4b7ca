/*
 * Runs a dedicated HandlerThread that starts itself on construction and exposes posting, messaging
 * and cancellation on its Handler. Each public queue operation first waits on a one-shot latch
 * released in onLooperPrepared, so callers block until the Handler exists. Interruptions and other
 * failures are logged and swallowed. Incoming messages pass through a WeakHandler to whichever
 * MessageHandler is current, a no-op one at first, and an optional IdleCallback runs whenever the
 * queue goes idle.
 */
package app.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

import logging.Logger;
import app.threading.IdleCallback;

public class LooperThread extends HandlerThread implements MessageQueue.IdleHandler {

    private static final String TAG = LooperThread.class.getSimpleName();

    private IdleCallback idleCallback;

    private MessageQueue queue;

    /**
     * Set on the looper thread and read by caller threads after the latch, which is why it is
     * volatile.
     */
    private volatile Handler handler = null;
    /**
     * Counted down once the Handler is built, so from then on await returns at once for the life
     * of the thread.
     */
    private CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Replaced only on the looper thread by the posted runnable in setMessageHandler, and read
     * only there in handleMessage.
     */
    private MessageHandler messageHandler = new MessageHandler.NoOpMessageHandler();

    /**
     * A null token makes removeCallbacksAndMessages drop every pending callback and message.
     */
    public void clearAll() {
        try {
            readyLatch.await();
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            Logger.error(TAG + getName(), "Handler is not ready");
        }
    }

    /**
     * Detaches the idle handler, then quits the looper, discarding pending messages.
     * HandlerThread.quit stops the same looper a second time.
     */
    public void dispose() {
        try {
            readyLatch.await();
            if (queue != null) {
                queue.removeIdleHandler(this);
            }
            handler.getLooper().quit();
            quit();
            Logger.debug(TAG, "dispose " + Thread.currentThread().getName());
        } catch (Exception e) {
            Logger.error(TAG + getName(), "Handler is not ready");
        }
    }

    /**
     * Returns true only when called on this thread's looper thread. A caller on another thread, or
     * a failed wait, gets false.
     */
    public boolean isOnHandlerThread() {

        try {
            readyLatch.await();
            return handler.getLooper().getThread() == Thread.currentThread();
        } catch (Exception exc) {
            Logger.error(TAG + " " + getName(), "Handler latch problem");
        }
        return false;
    }

    public void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        try {
            readyLatch.await();
            handler.postDelayed(runnable, delayMillis);
        } catch (Exception e) {
            Logger.error(TAG + getName(), "Handler is not ready");
        }
    }

    /**
     * Returns true only if messages with this what code were pending and have been removed. It
     * returns false when none were queued or the wait failed.
     */
    public boolean cancelMessages(int what) {
        try {
            readyLatch.await();
            if (handler.hasMessages(what)) {
                handler.removeMessages(what);
                return true;
            }
        } catch (Exception e) {
            Logger.error(TAG + getName(), "Handler is not ready");
        }
        return false;
    }


    public void removeCallback(Runnable runnable) {
        try {
            readyLatch.await();
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            Logger.error(TAG + getName(), "Handler is not ready");
        }
    }

    public void sendMessage(Message msg) {
        sendMessageDelayed(msg, 0);
    }

    public void sendMessageDelayed(Message msg, int delayMillis) {
        try {
            readyLatch.await();
            handler.sendMessageDelayed(msg, delayMillis);
        } catch (Exception e) {
            Logger.error(TAG + getName(), "Handler is not ready");
        }
    }


    /**
     * Priority 0 is Android's default thread priority.
     */
    public LooperThread(String name) {
        this(name, 0);
    }

    public LooperThread(String name, int priority) {
        this(name, priority, null);
    }

    public LooperThread(String name, IdleCallback idleCallback) {
        this(name, 0, idleCallback);
    }

    /**
     * Starts the thread at once, so queue calls are allowed right after construction; they block
     * until onLooperPrepared releases the latch.
     */
    public LooperThread(String name, int priority, IdleCallback idleCallback) {
        super(name, priority);
        this.idleCallback = idleCallback;
        start();
    }

    /**
     * Because the swap is posted, messages already queued still reach the previous handler.
     */
    public void setMessageHandler(final MessageHandler messageHandler) {
        //Ensuring that every message after the setMessageHandler
        //will call it.
        post(new Runnable() {
            @Override
            public void run() {
                LooperThread.this.messageHandler = messageHandler;
            }
        });

    }

    @Override
    protected void onLooperPrepared() {
        // The queue is captured only when an idle callback exists, which is why dispose checks it
        // for null.
        if (idleCallback != null) {
            queue = Looper.myQueue();
            queue.addIdleHandler(this);
        }

        // The Handler is assigned before the latch opens, so no caller that has awaited the latch
        // ever sees it null.
        handler = new WeakHandler(this.getLooper(), LooperThread.this);
        readyLatch.countDown();
    }

    /**
     * Returning true keeps this idle handler registered for later idle periods. Without a callback
     * it returns false, and the queue drops it.
     */
    @Override
    public boolean queueIdle() {
        if (idleCallback != null) {
            idleCallback.queueIdle();
            return true;
        }
        return false;
    }

    /**
     * Holds the LooperThread weakly; once the owner is collected, incoming messages are dropped
     * without being handled.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<LooperThread> ownerRef;

        public WeakHandler(Looper looper, LooperThread owner) {
            super(looper);
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            LooperThread owner = this.ownerRef.get();
            if (owner != null) {
                owner.messageHandler.handleMessage(msg);
            }
        }
    }
}
