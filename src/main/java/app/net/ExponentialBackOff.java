/*
 * Produces retry delays that grow by a multiplier from an initial interval up to a cap, until a
 * total elapsed-time deadline passes. Callers run computeNextBackOff, then read
 * getNextBackOffMillis, where -1 means stop, and getNumberOfTries. reset restarts the interval,
 * the clock and the count. The builder has no setter for the randomization factor, so it stays 0
 * and every delay equals the current interval.
 */
package app.net;

public class ExponentialBackOff {

    private final int initialIntervalMillis;
    private final int maxIntervalMillis;
    private final double randomizationFactor;
    private final double multiplier;
    private final int maxElapsedTimeMillis;

    private int currentIntervalMillis;
    private long startTimeNanos;
    private int numberOfTries;
    private long nextBackOffMillis;

    public static class Builder {

        // default values
        int initialIntervalMillis = 500;
        double randomizationFactor = 0.0;
        double multiplier = 1.5;
        int maxIntervalMillis = 60000;
        int maxElapsedTimeMillis = 900000;

        public ExponentialBackOff build() {
            return new ExponentialBackOff(this);
        }

        public Builder setInitialIntervalMillis(int initialIntervalMillis) {
            this.initialIntervalMillis = initialIntervalMillis;
            return this;
        }

        public Builder setMaxElapsedTimeMillis(int maxElapsedTimeMillis) {
            this.maxElapsedTimeMillis = maxElapsedTimeMillis;
            return this;
        }

        public Builder setMaxIntervalMillis(int maxIntervalMillis) {
            this.maxIntervalMillis = maxIntervalMillis;
            return this;
        }

        public Builder setMultiplier(double multiplier) {
            this.multiplier = multiplier;
            return this;
        }


    }

    private ExponentialBackOff(Builder builder) {
        this.initialIntervalMillis = builder.initialIntervalMillis;
        this.randomizationFactor = builder.randomizationFactor;
        this.multiplier = builder.multiplier;
        this.maxIntervalMillis = builder.maxIntervalMillis;
        this.maxElapsedTimeMillis = builder.maxElapsedTimeMillis;
        this.numberOfTries = 0;

        reset();
    }

    private long getElapsedMillis() {
        // nanoTime is monotonic, so wall-clock changes do not move the deadline.
        return (System.nanoTime() - startTimeNanos) / 1000000;
    }

    private void incrementCurrentInterval() {
        // Jumps straight to the cap once one more multiplication would reach it. With the defaults
        // the interval goes 500, 750, 1125, then 1687 after int truncation, and any interval of
        // 40000 or more becomes 60000 directly.
        if (currentIntervalMillis >= maxIntervalMillis / multiplier) {
            currentIntervalMillis = maxIntervalMillis;
        } else {
            currentIntervalMillis *= multiplier;
        }
    }

    private long getRandomizedInterval(double randomizationFactor,
            double random, int currentIntervalMillis) {

        // assumes valid parameters
        double delta = randomizationFactor * currentIntervalMillis;
        double maxInterval = currentIntervalMillis + delta;
        double minInterval = currentIntervalMillis - delta;

        // Picks uniformly from current minus delta to current plus delta after the int cast. With
        // factor 0 this is the current interval, since for example 500 plus a fraction below 1
        // truncates to 500.
        return ((int) (minInterval + (random * (maxInterval - minInterval + 1))));
    }

    public void computeNextBackOff() {
        // If we've reached the deadline, we're done
        if (getElapsedMillis() > maxElapsedTimeMillis) {
            numberOfTries = 0;
            // Giving up also zeroes the try count, so a caller sees a fresh count once it stops.
            nextBackOffMillis= -1;
            return;
        }

        nextBackOffMillis = getRandomizedInterval(
                randomizationFactor, Math.random(), currentIntervalMillis);

        // A delay above the interval cap is held at the cap; only the deadline ends the sequence.
        if (nextBackOffMillis > maxIntervalMillis)  {

            nextBackOffMillis = maxIntervalMillis;
        }

        // Increment the interval
        numberOfTries++;
        // The interval grows after the delay is taken, so the first delay is initialIntervalMillis
        // itself.
        incrementCurrentInterval();
    }

    public long getNextBackOffMillis() {
        return nextBackOffMillis;
    }

    public int getNumberOfTries() {
        return numberOfTries;
    }

    /**
     * Restores the initial interval and restarts the deadline clock; getNextBackOffMillis reads 0
     * until the next compute.
     */
    public void reset() {
        this.currentIntervalMillis = initialIntervalMillis;
        this.startTimeNanos = System.nanoTime();
        this.numberOfTries = 0;
        nextBackOffMillis = 0;

    }

}
