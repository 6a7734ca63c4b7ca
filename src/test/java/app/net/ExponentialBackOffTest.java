/*
 * Checks ExponentialBackOff through a helper that computes the next delay and then reads it back.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The reconnect delays after a dropped messaging socket.
 */
public class ExponentialBackOffTest {
    private static long next(ExponentialBackOff backOff) {
        backOff.computeNextBackOff();
        return backOff.getNextBackOffMillis();
    }

    @Test
    public void delaysGrowByTheMultiplierUpToTheCapAndStayThereAndResetStartsOver() {
        ExponentialBackOff backOff = new ExponentialBackOff.Builder().setInitialIntervalMillis(500).setMultiplier(2)
                .setMaxIntervalMillis(3000).build();
        // Starts at 500 and doubles to 1000 and 2000; the next, 4000, is over the 3000 cap and is
        // held there, and so is every one after it.
        assertEquals(500, next(backOff));
        assertEquals(1000, next(backOff));
        assertEquals(2000, next(backOff));
        assertEquals(3, backOff.getNumberOfTries());
        assertEquals(3000, next(backOff));
        assertEquals(3000, next(backOff));
        assertEquals(5, backOff.getNumberOfTries());

        backOff.reset();
        assertEquals(500, next(backOff));
    }

    @Test
    public void pastTheLongestTimeToKeepTryingItStops() throws InterruptedException {
        // Only the elapsed limit is set, so the first delay is the default 500 ms; after sleeping
        // 20 ms past the 10 ms limit the next computation gives -1.
        ExponentialBackOff backOff = new ExponentialBackOff.Builder().setMaxElapsedTimeMillis(10).build();
        assertEquals(500, next(backOff));
        Thread.sleep(20);
        assertEquals(-1, next(backOff));
    }
}
