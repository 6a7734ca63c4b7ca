package time;

/**
 * Converts the server's times to the device's clock. No difference between the two clocks is
 * measured (the messaging events carry none), so a server time is taken as it is.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    public static long toClientTime(long serverTime) {
        return serverTime;
    }
}
