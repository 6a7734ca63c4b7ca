/*
 * Hands out random UUID strings and a counter that survives restarts: each nextSequence call
 * increments the counter and writes the new value back to preferences.
 */
package app.common;

import app.prefs.AppPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class IdGenerator {

    private static volatile AtomicLong counter;
    private static AppPreferences prefs = AppPreferences.getInstance();
    private static final String keyGroup = "z";

    public static String randomId() {
        return UUID.randomUUID().toString();
    }

    public static synchronized long nextSequence() {

        if (counter == null) {
            synchronized (IdGenerator.class) {
                if (counter == null) {
                    // The stored value is read only once, on the first call; with nothing stored
                    // it starts at 0, so the first value returned is 1.
                    long current = prefs.getLong("unique_key", keyGroup, 0L);
                    counter = new AtomicLong(current);
                }
            }
        }

        long value = counter.incrementAndGet();
        prefs.setLong("unique_key", keyGroup, value);

        return value;
    }
}
