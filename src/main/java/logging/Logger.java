/*
 * Puts one on/off switch in front of android.util.Log: each level method checks the flag set by
 * setLoggingEnabled, so nothing is written until it is turned on. The alias and keyed methods
 * forward to the level methods, the keyed ones joining their two parts as "area: message".
 * exception ignores the flag and writes under the fixed tag "Messaging".
 */
package logging;

import android.util.Log;

/**
 * The messaging SDK's log, silent unless logging is enabled.
 */
public final class Logger {
    /**
     * Volatile so a toggle made on one thread is seen by loggers on other threads without locking;
     * it starts false.
     */
    private static volatile boolean enabled;

    public static void setLoggingEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static void debug(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void info(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }

    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    public static void verbose(String tag, String message) {
        if (enabled) {
            Log.v(tag, message);
        }
    }

    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void debugArea(String tag, String area, String message) {
        debug(tag, area + ": " + message);
    }

    public static void infoWithKey(String tag, String key, String message) {
        info(tag, key + ": " + message);
    }

    /**
     * Goes through exception, so it is written even while logging is off, and the tag becomes that
     * entry's message.
     */
    public static void logException(String tag, Throwable throwable) {
        exception(tag, throwable);
    }

    /**
     * A step of a flow (such as the login flow), logged under its area.
     */
    public static void logFlow(String tag, String area, String message) {
        info(tag, area + ": " + message);
    }

    public static void traceFlow(String tag, String area, String message) {
        debug(tag, area + ": " + message);
    }

    /**
     * Exceptions are always logged.
     */
    public static void exception(String message, Throwable throwable) {
        // The caller's message is passed as the log message, not as the tag.
        Log.e("Messaging", message, throwable);
    }
}
