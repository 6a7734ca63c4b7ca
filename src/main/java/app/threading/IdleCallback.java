package app.threading;

/**
 * Told when a looper thread's queue has run out of work.
 */
public interface IdleCallback {
    void queueIdle();
}
