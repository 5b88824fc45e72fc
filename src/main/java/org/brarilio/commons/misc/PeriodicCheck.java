package org.brarilio.commons.misc;

/**
 * Check something at a constant time interval.
 */
public abstract class PeriodicCheck implements Runnable {

    /**
     * With the one-argument constructor, offset equals period, so the first check comes after
     * offset plus period. For example, period 1000 gives the first check at about 2000 ms.
     */
    protected int period;
    protected int offset;
    protected volatile boolean stop;

    /**
     * @param period The period in milliseconds; 0 or less means no wait between checks.
     */
    public PeriodicCheck(int period) {
        this(period, period);
    }

    /**
     * @param period The period in milliseconds; 0 or less means no wait between checks.
     * @param offset Initial wait time in milliseconds
     */
    public PeriodicCheck(int period, int offset) {
        this.period = period;
        this.offset = offset;
    }

    /**
     * The flag is set before notifyAll, so the woken run loop ends after one more check() call.
     */
    void stop() {
        stop = true;
        synchronized (this) {
            notifyAll();
        }
    }

    public abstract void check();

    /**
     * Synchronized because wait() needs this monitor, and it is the same monitor stop() notifies.
     * An interrupt only ends a wait early; check() still runs.
     */
    @Override
    public synchronized void run() {
        if (offset > 0) {
            try {
                wait(offset);
            } catch (InterruptedException ignored) {
            }
        }
        do {
            if (period > 0) {
                try {
                    wait(period);
                } catch (InterruptedException ignored) {
                }
            }
            check();
        } while (!stop);
    }

}
