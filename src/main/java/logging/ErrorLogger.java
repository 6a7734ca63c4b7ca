/*
 * Static wrappers over Timber: info logs at info level, log at warn level, and logError,
 * logException and logUnexpected at error level, the last with the message "Unexpected".
 */
package logging;

import timber.log.Timber;

/**
 * The app's log of errors and notable events.
 */
public final class ErrorLogger {
    public static void info(String message) {
        Timber.i(message);
    }

    public static void log(Throwable throwable) {
        Timber.w(throwable);
    }

    public static void logError(Throwable throwable) {
        Timber.e(throwable);
    }

    public static void logException(Throwable throwable) {
        Timber.e(throwable);
    }

    public static void logUnexpected(Throwable throwable) {
        Timber.e(throwable, "Unexpected");
    }
}
