/*
 * Keeps two pools shared across the process and creates them lazily: a fixed pool of five threads
 * for immediate tasks and a one-thread scheduler for delayed ones. The public methods synchronize
 * on the class, so creating, submitting and shutting down do not interleave. shutdownAll stops
 * both pools and clears the fields, after which the next execute or executeDelayed builds fresh
 * pools.
 */
package app.common;

import logging.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutors {

    private static final String logTag = "TaskExecutors";
    private static ExecutorService executor;
    private static ScheduledThreadPoolExecutor scheduledExecutor;

    public static synchronized void execute(Runnable task) {
        ensureExecutor();
        executor.execute(task);
    }

    public static synchronized void executeDelayed(Runnable task, long delay) {
        // A zero delay goes straight to the fixed pool; any other value, negative included, is
        // scheduled in milliseconds.
        if (delay == 0) {
            execute(task);
        } else {
            ensureScheduledExecutor();
            scheduledExecutor.schedule(task, delay, TimeUnit.MILLISECONDS);
        }
    }

    private static void ensureExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(5);
        }
    }

    private static void ensureScheduledExecutor() {
        if (scheduledExecutor == null) {
            scheduledExecutor = new ScheduledThreadPoolExecutor(1);
            // Keep-alive does not apply to core threads unless core timeout is allowed, so the
            // single scheduler thread stays until shutdown.
            scheduledExecutor.setKeepAliveTime(60, TimeUnit.SECONDS);
        }
    }

    public static synchronized void shutdownAll() {

        try {

            if (scheduledExecutor != null) {
                Logger.info(logTag, "Start killing mScheduledExecutor");
                scheduledExecutor.shutdown();
                // Each pool gets up to one second to finish queued and running work before
                // shutdownNow interrupts whatever is left, so this call can block for about two
                // seconds.
                scheduledExecutor.awaitTermination(1, TimeUnit.SECONDS);
                scheduledExecutor.shutdownNow();
                Logger.info(logTag, "Finished killing mScheduledExecutor");
            }

            if (executor != null) {
                Logger.info(logTag, "Start killing mExecutor");
                executor.shutdown();
                executor.awaitTermination(1, TimeUnit.SECONDS);
                executor.shutdownNow();
                Logger.info(logTag, "Finished killing mExecutor");
            }

        } catch (InterruptedException e) {
            Logger.warn(logTag, "Error killing Executors");
            // An interrupted wait still stops both pools at once, and the caller keeps its interrupt.
            if (scheduledExecutor != null) {
                scheduledExecutor.shutdownNow();
            }
            if (executor != null) {
                executor.shutdownNow();
            }
            Thread.currentThread().interrupt();
        } finally {
            // The fields are cleared even after an interrupt, so the next submission creates new
            // pools instead of reaching a pool that has been shut down.
            scheduledExecutor = null;
            executor = null;
        }
    }
}
