package logging;

import android.util.Log;

/**
 * The messaging SDK's log, silent unless logging is enabled.
 */
public final class Logger {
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

    /**
     * Exceptions are always logged.
     */
    public static void exception(String message, Throwable throwable) {
        Log.e("Messaging", message, throwable);
    }
}
