/*
 * Wall-clock milliseconds; hasElapsed is true once interval ms have passed.
 */
package browser;

public final class Clock {
    public static long now() {
        return System.currentTimeMillis();
    }

    public static boolean hasElapsed(long since, long interval) {
        return now() - since >= interval;
    }
}
