/*
 * Ends the console session. It snapshots job counts when built, decides whether the user must
 * confirm, and builds a question that warns about restore and abort requests still under way.
 * execute always prints and logs a final summary first, then shuts down the executor pools and
 * interrupts the threads it was given. When jobs are pending or every job was aborted, it also
 * posts "TIME_TO_GO_AWAY" to AutoUpgMain.cmdQueue and prints the exit text before stopping them.
 * In DEPLOY mode with finished jobs, the summary adds GRP drop queries and lines read from
 * per-database defer-logging and DG broker files, plus standby-NONE PDB lists.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Predicate;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Concrete command EXIT.
 *
 */
public final class Exit extends Cmd {
    /**
     * Language instance.
     */
    private final Language lang = Language.getInstance();
    /**
     * List of AutoUpgMain executor service instance.
     */
    private final List<ScheduledExecutorService> pools;
    /**
     * List of AutoUpgMain threads.
     */
    private final List<Thread> threads;
    /**
     * <code>true</code> if all jobs are ABORTED, false otherwise.
     */
    private final boolean allJobsAreAborted;
    /**
     * Size of pending jobs.
     */
    private final int pendingJobs;
    /**
     * The logger instance.
     */
    private final UpgLogger logger;
    /**
     * Restore request queue.
     */
    private final Map<Integer, TaskState> restoreQueue;
    /**
     * Abort request queue.
     */
    private final Map<Integer, TaskState> abortQueue;
    /**
     * Settings instance.
     */
    private final Settings settings;
    /**
     * True if we are in DEPLOY mode. False otherwise.
     */
    private final boolean isDeploy;

    /**
     * Parameterized constructor.
     *
     * @param pools        The pools list
     * @param threads      The threads list
     * @param logger       The logger instance
     * @param restoreQueue Restore request queue
     * @param abortQueue   Abort request queue
     * @param settings     Settings instance
     */
    public Exit(final List<ScheduledExecutorService> pools, final List<Thread> threads, final UpgLogger logger,
        final Map<Integer, TaskState> restoreQueue, final Map<Integer, TaskState> abortQueue, final Settings settings) {
        this.pools = pools;
        this.threads = threads;
        this.logger = logger;
        this.restoreQueue = restoreQueue;
        this.abortQueue = abortQueue;
        this.settings = settings;
        // These counts are taken once here, so later changes to job states do not affect
        // pendingJobs or allJobsAreAborted.
        final int totalJobs = JobsReporter.getAllJobs().size(); // Total
        final int aborted = JobsReporter.getAbortedJobs().size(); // Aborted jobs
        final int finishedWithError = JobsReporter.getFailedJobs().size(); // Finished with error
        // Failed jobs count as pending: 2 pending plus 1 failed gives 3.
        this.pendingJobs = JobsReporter.getPendingJobs().size() + finishedWithError; // Pending jobs
        // With no jobs at all, 0 equals 0, so this flag is true.
        this.allJobsAreAborted = totalJobs == aborted;
        this.isDeploy = settings.getDepMode().equals(DeployMode.DEPLOY);
    }

    @Override
    public boolean requireConfirmation() {
        // Pending jobs force confirmation only in DEPLOY mode. The mode is read again from
        // settings instead of using the cached isDeploy.
        final boolean pendingJobsInDeployMode = pendingJobs > 0 && settings.getDepMode().equals(DeployMode.DEPLOY);
        // Running jobs are queried live at call time, unlike the snapshot taken in the
        // constructor.
        final boolean runningJobs = JobsReporter.getRunningJobs().size() > 0;
        return pendingJobsInDeployMode || runningJobs;
    }

    @Override
    public String question() {
        Predicate<TaskState> predicate;

        // Only PREPARING, QUEUED and IN_PROGRESS count as unfinished; every other state is left
        // out of both counts.
        predicate = taskState -> taskState == TaskState.PREPARING
                || taskState == TaskState.QUEUED
                || taskState == TaskState.IN_PROGRESS;

        final long restoreInProgress = restoreQueue.entrySet()
            .stream()
            .filter(e -> predicate.test(e.getValue()))
            .count();

        final long abortInProgress = abortQueue.entrySet()
            .stream()
            .filter(v -> predicate.test(v.getValue()))
            .count();

        // Each warning goes into the returned text with a line separator after it. It is also
        // logged with its English and localized wording, and a blank console line is printed
        // before it.
        String text = "";
        if (restoreInProgress > 0) {
            StdUtil.println();
            // Exactly one request uses the singular message; two or more use the plural form with
            // the count.
            if (restoreInProgress == 1) {
                text += lang.txt("CONSOLE_WARN_1_SINGULAR") + System.lineSeparator();
                logger.warn(lang.entxt("CONSOLE_WARN_1_SINGULAR"), lang.txt("CONSOLE_WARN_1_SINGULAR"));
            } else {
                text += lang.txt("CONSOLE_WARN_1", restoreInProgress) + System.lineSeparator();
                logger.warn(lang.entxt("CONSOLE_WARN_1", restoreInProgress), lang.txt("CONSOLE_WARN_1", restoreInProgress));
            }
        }
        if (abortInProgress > 0) {
            StdUtil.println();
            if (abortInProgress == 1) {
                text += lang.txt("CONSOLE_WARN_2_SINGULAR") + System.lineSeparator();
                logger.warn(lang.entxt("CONSOLE_WARN_2_SINGULAR"), lang.txt("CONSOLE_WARN_2_SINGULAR"));
            } else {
                text += lang.txt("CONSOLE_WARN_2", abortInProgress) + System.lineSeparator();
                logger.warn(lang.entxt("CONSOLE_WARN_2", abortInProgress), lang.txt("CONSOLE_WARN_2", abortInProgress));
            }
        }
        // Unlike the warnings above, the closing line uses the English text. A count of 0 falls
        // through to the plural form.
        if (pendingJobs == 1) {
            return text + lang.entxt("CONSOLE_EXIT_WARN_SINGULAR");
        }
        return text + lang.entxt("CONSOLE_EXIT_WARN_PLURAL", pendingJobs);
    }

    @Override
    public void execute() {
        summaryInfoSection();
        // The exit signal and exit text are sent only when something is pending or all jobs were
        // aborted. Both branches then stop pools before threads.
        if (allJobsAreAborted || pendingJobs > 0) {
            try {
                // Send the exit signal to the command queue
                AutoUpgMain.cmdQueue.put("TIME_TO_GO_AWAY");
            } catch (InterruptedException e) {
                // An interruption while posting the signal is only logged, and shutdown goes on.
                logger.info(lang.entxt("CONSOLE_IGNORABLE_ERR"), e);
            }
            StdUtil.println(lang.txt("EXIT"));
            interruptPools();
            interruptThreads();
        } else {
            interruptPools();
            interruptThreads();
        }
    }

    /**
     * Prints summary and report locations.
     */
    private void summaryInfoSection() {
        final StringBuilder finalSummary = new StringBuilder();

        // Failed and aborted jobs are reported together as one count, for example 2 failed plus 1
        // aborted shows 3.
        finalSummary.append(lang.txt("FINAL_SUMMARY_INFO", JobsReporter.getAllJobs().size(),
                JobsReporter.getFinishedJobs().size(),
                JobsReporter.getFailedJobs().size() + JobsReporter.getAbortedJobs().size(),
                JobsReporter.getRestoredJobs().size(),
                JobsReporter.getPendingJobs().size())).append(Constants.NEW_LINE);
        if (JobsReporter.getFailedJobs().size() > 0) {
            finalSummary.append(lang.txt("FINAL_FAILED_JOBS")).append(Constants.NEW_LINE).append(summaryJobs(JobsReporter.getFailedJobs()));
        }

        if (JobsReporter.getPendingJobs().size() > 0) {
            finalSummary.append(lang.txt("FINAL_PENDING_JOBS")).append(Constants.NEW_LINE).append(summaryJobs(JobsReporter.getPendingJobs()));
        }
        // The GRP and logging sections appear only in DEPLOY mode and only when at least one job
        // finished.
        if (JobsReporter.getFinishedJobs().size() > 0 && isDeploy) {
            finalSummary.append(Constants.NEW_LINE).append(summaryDropGRP()).
                    append(Constants.NEW_LINE).append(summaryDeferLogging());
        }
        // The report paths come from the log root plus the status directory, ending in status.html
        // and status.log.
        final String logDir = Settings.getInstance().getAutoUpgLogs() + Constants.FILE_SEP + Directories.STATUS_DIR.val();
        final String statusHtmlFile = logDir + Constants.FILE_SEP + "status.html";
        final String statusTxtFile = logDir + Constants.FILE_SEP + "status.log";
        finalSummary.append(Constants.NEW_LINE)
                .append(lang.txt("SUMMARY_REPORT_INFO")).append(Constants.NEW_LINE)
                .append(statusHtmlFile).append(Constants.NEW_LINE)
                .append(statusTxtFile);
        StdUtil.println(finalSummary.toString());
        // The same summary text goes to both the console and the log.
        logger.info(finalSummary.toString());
    }

    /**
     * Collects a GRP drop query for each finished job on an in-place upgrade that has a GRP name.
     * The map is keyed by database name, so a second job for the same name replaces the first.
     * HashMap gives no ordering to the printed lines.
     */
    private StringBuilder summaryDropGRP() {
        StringBuilder sb = new StringBuilder();
        // Collect jobs and Guaranteed resource plan
        Map<String, String> mapGRP = new HashMap<>();
        for(Job job: JobsReporter.getFinishedJobs()) {
            UpgradeConfig upgcfg = settings.findUpgradeConfigFromSID(job.getDbname());
            // we drop this plan ONLY for Inplace Upgrade (CDB or NON-CDB)
            if (!upgcfg.getWorkOption().isInPlaceUpgrade())
                continue;

            String GRPName = job.getGrpName(upgcfg);
            if (GRPName != null)
                mapGRP.put(job.getDbname(), GRPName);
        }
        // The header and queries are written only when at least one GRP was found; otherwise an
        // empty builder is returned.
        if(!mapGRP.isEmpty()) {
            sb.append(lang.txt("FINAL_DROP_GRP")).append(Constants.NEW_LINE);

            mapGRP.forEach((jobDBName, grpName) -> sb.append(lang.txt("QUERY_DROP_GRP", jobDBName,
                    grpName)).append(Constants.NEW_LINE));
        }
        return sb;
    }

    /**
     * Makes three passes over the finished jobs: defer-logging lines, DG broker lines, then
     * standby-NONE PDBs. The two header flags span all jobs, so each header appears at most once.
     */
    private StringBuilder summaryDeferLogging() {
        StringBuilder sb = new StringBuilder();
        boolean writeDeferHeader = true;
        boolean writeDGHeader = true;
        for(Job job: JobsReporter.getFinishedJobs()) {
            UpgradeConfig upgcfg = settings.findUpgradeConfigFromSID(job.getDbname());
            // The file lives in the database's TEMP_DIR path and is named with the SID as a
            // suffix.
            final Path deferListFile = Paths.get(upgcfg.path(Directories.TEMP_DIR.name()), "defer_logging_list_" + upgcfg.getSID());
            if (Files.exists(deferListFile) && Files.isReadable(deferListFile)) {
                try(BufferedReader reader = Files.newBufferedReader(deferListFile, Charset.forName("UTF-8"));) {
                    String currentLine;

                    while ((currentLine = reader.readLine()) != null) {
                        // The header is written just before the first line read, so empty or
                        // missing files add nothing.
                        if (writeDeferHeader) {
                            sb.append(lang.txt("FINAL_ENABLE_LOGGING")).append(Constants.NEW_LINE);
                            writeDeferHeader = false;
                        }
                        sb.append(currentLine).append(Constants.NEW_LINE);
                    }
                } catch (IOException e) {
                    String msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + deferListFile + " " + e.getMessage();
                    String msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + deferListFile;
                    logger.error(msgeng, e, msgloc);
                }
            }
        }

        for(Job job: JobsReporter.getFinishedJobs()) {
            UpgradeConfig upgcfg = settings.findUpgradeConfigFromSID(job.getDbname());
            // This follows the same per-SID naming pattern as the defer-logging file, but with a
            // dg_broker_disable_ prefix.
            final Path disableDGBrokerFile = Paths.get(upgcfg.path(Directories.TEMP_DIR.name()),  "dg_broker_disable_" + upgcfg.getSID());
            if (Files.exists(disableDGBrokerFile) && Files.isReadable(disableDGBrokerFile)) {
                try(BufferedReader reader = Files.newBufferedReader(disableDGBrokerFile, Charset.forName("UTF-8"));) {
                    String currentLine;
                    // Unlike the defer section, this header is written as soon as a readable file
                    // opens, even if the file is empty.
                    if (writeDGHeader) {
                        sb.append(lang.txt("FINAL_ENABLE_DGBROKER")).append(Constants.NEW_LINE);
                        writeDGHeader = false;
                    }
                    while ((currentLine = reader.readLine()) != null) {
                        sb.append(currentLine).append(Constants.NEW_LINE);
                    }
                } catch (IOException e) {
                    String msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + disableDGBrokerFile + " " + e.getMessage();
                    String msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + disableDGBrokerFile;
                    logger.error(msgeng, e, msgloc);
                }
            }
        }

        // Pdb in standby none
        for(Job job: JobsReporter.getFinishedJobs()) {
            UpgradeConfig upgcfg = settings.findUpgradeConfigFromSID(job.getDbname());
            // This report name is only quoted in the message so the user knows where to look.
            final String checkTxtReport = upgcfg.getDbName() + "_postupgrade.log";
            final List<String> pdbList = Utilities.getStandbyNonePdbList(upgcfg);
            // A null or empty list adds nothing for that job.
            if (pdbList != null && pdbList.size() > 0) {
                sb.append(lang.txt("FINAL_PDB_STANDBY_NONE", checkTxtReport)).append(Constants.NEW_LINE);
                for(final String pdbName: pdbList) {
                    sb.append(pdbName).append(Constants.NEW_LINE);
                }
            }
        }

        return sb;
    }

    /**
     * Summarizes jobs.
     *
     * @param jobs The list of jobs to summary
     * @return The summary jobs
     */
    private StringBuilder summaryJobs(final List<Job> jobs) {
        // Writes one line per job in the form "Job <id> <for> <dbname>"; an empty list gives an
        // empty builder.
        final StringBuilder sb = new StringBuilder();
        for (final Job job : jobs) {
            sb.append("Job").append(" ").append(job.getJobId()).append(" ").append(lang.txt("FOR"))
                    .append(" ").append(job.getDbname()).append(Constants.NEW_LINE);
        }

        return sb;
    }

    /**
     * Stops executor threads.
     */
    private void interruptThreads() {
        for (final Thread thread : threads) {
            // Null entries and threads that have already ended are skipped.
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }
        }
    }
    /**
     * Interrupts an executor pool.
     */
    private void interruptPools() {
        for (final ScheduledExecutorService pool : pools) {
            // Pools already shut down are skipped. shutdownNow interrupts running tasks and drops
            // queued ones.
            if (pool != null && !pool.isShutdown()) {
                pool.shutdownNow();
            }
        }
    }
}
