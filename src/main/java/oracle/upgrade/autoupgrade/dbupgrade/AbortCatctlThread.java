/*
 * Watches for an abort marker file while a catctl upgrade runs. Once the file appears, it waits a
 * grace period and then kills every process started through the shared ExecuteProcess. The caller
 * calls start to launch run on a named thread. Later it either calls stopExecuting to interrupt
 * that thread or calls join to wait for it. Any interrupt before the kill skips the kill, and the
 * thread ends after logging STOP.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;

import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.ExecuteProcess;

public final class AbortCatctlThread implements Runnable {

    private final Language lang = Language.getInstance();
    /**
     * Set only by start, so join and stopExecuting must be called after start.
     */
    private Thread thread;
    private final ExecuteProcess executeProcess;
    private final String catctlAbortFile;
    private final String threadName;
    private final UpgLogger logger;

    /**
     * Constructor for AbortCatctlThread.
     *
     * @param executeProcess  executeProcess - instance of the ExecuteProcess class
     *
     * @param catctlAbortFile catctlAbortFile - File to monitor for abort
     *
     * @param threadName      threadName - Name of the thread
     *
     * @param logger          logger - instance of UpgLogger
     */
    AbortCatctlThread(final ExecuteProcess executeProcess,
            final String catctlAbortFile, final String threadName,
            final UpgLogger logger) {
        this.executeProcess = executeProcess;
        this.catctlAbortFile = catctlAbortFile;
        this.threadName = threadName;
        this.logger = logger;
    }

    @Override
    public void run() {
        // Milliseconds slept since the file was found. With 5000 ms steps and a 60000 ms limit,
        // the grace loop sleeps 12 times. Processes therefore die about a minute after the file is
        // seen, plus up to five seconds of polling lag.
        long currentWait = 0L;
        //Sleep Interval
        long sleepInterval = Constants.MAX_UPG_SLEEP;
        //Time to wait after the abort file appears before killing the processes
        long maxWaitTime = Constants.MAX_WAIT_FOR_UPGRADE_ABORT;
        //The file to monitor for abort
        File file;

        logger.info(lang.entxt("START"));

        file = new File(this.catctlAbortFile);
        while (true) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }

            try {
                Thread.sleep(sleepInterval);
            } catch (final InterruptedException ex) {
                // Restores the flag that sleep cleared, so the grace loop and the final check both
                // see it and skip the kill.
                Thread.currentThread().interrupt();
                break;
            }

            // An interrupt arriving here is caught by the check at the top of the next pass.
            if (file.exists() && !Thread.currentThread().isInterrupted()) {
                break;
            }
        }

        try {
            // Wait maxWaitTime once the abort file has been found
            while (currentWait < maxWaitTime
                    && !Thread.currentThread().isInterrupted()) {

                Thread.sleep(sleepInterval);
                currentWait += sleepInterval;
            }
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

        // Reached after an interrupt as well as after the grace period; only the uninterrupted
        // path kills the processes.
        if (!Thread.currentThread().isInterrupted()) {
            logger.info(lang.entxt("BEGIN") + lang.entxt("UPGRADE_ABORT_THREAD"));

            //Kill all the processes created by ExecuteProcess
            executeProcess.destroyAllProcesses();

            logger.info(lang.entxt("END") + lang.entxt("UPGRADE_ABORT_THREAD"));
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * The Start method for this Thread.
     */
    public void start() {
        this.thread = new Thread(this, threadName);
        this.thread.start();
    }

    /**
     * Waits for the monitoring thread to finish.
     *
     * @param maxWaitTime maxWaitTime - Maximum time to wait
     */
    public void join(final long maxWaitTime) {
        try {
            // Returns after at most maxWaitTime ms even if the thread is still running; zero waits
            // without limit.
            this.thread.join(maxWaitTime);
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Interrupts the monitoring thread.
     */
    void stopExecuting() {
        this.thread.interrupt();
    }
}
