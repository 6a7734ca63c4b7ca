package app.common;

import java.util.Arrays;

import logging.Logger;
import app.resources2.ApiClientHolder;

/**
 * A custom implementation of {@link Thread.UncaughtExceptionHandler} to handle uncaught exceptions
 * occurring within the library. If the exception is identified as coming from the library's code,
 * it logs the error, notifies the {@link ApiClientHolder}, and delegates
 * to the default handler if available.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;
    private static final String TAG = CrashHandler.class.getSimpleName();
    private static long lastCrashTime = 0;
    /**
     * The default {@link Thread.UncaughtExceptionHandler} to delegate crashes to.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Private constructor to initialize the default handler.
     *
     * @param defaultHandler The default {@link Thread.UncaughtExceptionHandler}.
     */
    private CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    /**
     * Converts the stack trace of a throwable to a string for analysis.
     *
     * @param throwable The throwable whose stack trace is to be converted.
     * @return The stack trace as a string.
     */
    private static String stackTraceString(Throwable throwable) {
        return Arrays.toString(throwable.getStackTrace());
    }

    /**
     * Singleton method to retrieve the instance of {@link CrashHandler}.
     *
     * @param defaultHandler The default {@link Thread.UncaughtExceptionHandler}.
     * @return The singleton instance of {@link CrashHandler}.
     */
    public static CrashHandler getInstance(Thread.UncaughtExceptionHandler defaultHandler) {
        // The first defaultHandler passed in wins. Later arguments are ignored once the instance
        // exists.
        synchronized (TAG) {
            if (instance == null) {
                instance = new CrashHandler(defaultHandler);
            }
        }
        return instance;
    }

    /**
     * Checks if a throwable originated from the library's code.
     *
     * @param throwable The throwable to check.
     * @return {@code true} if the exception originated from the library, {@code false} otherwise.
     */
    private boolean isLibraryCrash(Throwable throwable) {
        // Matches a package prefix anywhere in the text of the top throwable's own stack frames.
        // Causes are not examined.
        return stackTraceString(throwable).contains("com.evdedex");
    }

    /**
     * Handles uncaught exceptions thrown in any thread.
     * If the exception originated from the library, it is logged and the {@link ApiClientHolder} is notified;
     * a repeated library crash within five seconds is only logged and not passed on.
     * Otherwise control is passed to the default handler if it exists.
     *
     * @param thread    The thread where the exception occurred.
     * @param throwable The exception that caused the crash.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (isLibraryCrash(throwable)) {
            try {
                long currentTime = System.currentTimeMillis();
                // Example: a library crash at t=1000 ms and another at t=4000 ms are 3000 ms
                // apart, under 5000, so the second is treated as a loop. A crash at t=7000 ms is
                // 6000 ms after the last handled one, so it is handled normally.
                if (currentTime - lastCrashTime < 5000) {
                    Logger.exception(TAG + ": LOOP! " + thread.getName(), throwable);
                    return;
                }
                lastCrashTime = currentTime;
                Logger.exception(TAG + ": " + thread.getName(), throwable);
                // The try/catch ensures that a failure while logging or notifying still lets the
                // crash reach the default handler below.
                ApiClientHolder.instance.handleLibraryCrash();
            } catch (Exception e) {
                Logger.exception(TAG, e);
            }
        }
        // Library crashes outside the loop window, and all other crashes, still reach the default
        // handler.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

}
