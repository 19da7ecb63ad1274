package de.evmevik.survey;

/**
 * Keeps calls at least a given interval apart
 */
public class RateLimiter {
    final private long intervalMillis;

    private long lastTime;

    /**
     * @param interval minimum interval in milliseconds
     */
    public RateLimiter(long interval) {
        // lastTime starts at construction, so an immediate throttle call waits the full interval.
        this.intervalMillis = interval;
        resetTimer();
    }

    private void resetTimer() {
        lastTime = System.currentTimeMillis();
    }

    /***
     * sleeps for the rest of the interval if called too soon after the last reset
     *
     */
    public void throttle() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastTime;
        // Every call resets the timer, so the next call is measured from this one. An interrupt
        // ends the sleep and stays set for the caller.
        if (elapsed < intervalMillis) {
            long sleep = intervalMillis - elapsed;
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
        resetTimer();
    }
}
