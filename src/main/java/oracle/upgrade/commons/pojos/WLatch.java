package oracle.upgrade.commons.pojos;

/**
 * A count-down latch whose count can be set again with reset, so one latch can follow
 * several rounds of checks or fixups. await returns once the count has reached zero.
 */
public final class WLatch {

    private long count;

    private WLatch(final long count) {
        this.count = count;
    }

    /**
     * @return a latch with a count of zero, to be set by reset
     */
    public static WLatch newInstance() {
        return new WLatch(0);
    }

    public static WLatch newInstance(final int count) {
        return new WLatch(count);
    }

    /**
     * Decrements the count, releasing the waiting threads when it reaches zero; at zero nothing
     * happens.
     */
    public synchronized void countDown() {
        if (count > 0 && --count == 0) {
            notifyAll();
        }
    }

    public synchronized long getCount() {
        return count;
    }

    /**
     * Waits until the count is zero.
     *
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public synchronized void await() throws InterruptedException {
        while (count > 0) {
            wait();
        }
    }

    /**
     * Sets the count to a new value; a value of zero releases the waiting threads.
     *
     * @param count the new count
     */
    public synchronized void reset(final int count) {
        this.count = count;
        if (count == 0) {
            notifyAll();
        }
    }
}
