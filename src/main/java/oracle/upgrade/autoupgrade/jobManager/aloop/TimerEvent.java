package oracle.upgrade.autoupgrade.jobManager.aloop;

/**
 * The Timer Event specifies how often to run an event. The assumption is that
 * this event has a run method that does not lock on anything.
 */
abstract class TimerEvent implements Runnable {
    /**
     * Return the value in seconds between executions. An execution within an
     * event should take as little as possible
     *
     * @return number of seconds between execution
     */
    abstract int timer();
    /**
     * Extra seconds to wait before the first execution, added on top of the timer
     *
     * @return seconds of initial delay
     */
    int initialDelay() {
        return 0;
    }
}
