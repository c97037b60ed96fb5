/*
 * Handles a run started to restore jobs. Each requested job that passes the restore check is
 * marked STOPPED and ABORTED, and a "restore -job N" command is put on the command queue for it,
 * five seconds apart. If no job qualifies, the message is logged and printed to standard error and
 * the exit command is queued instead.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Status;

public class SystemRestoreFlow extends AbstractFlow {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final BlockingQueue<String> cmdQueue;
    private final String EXIT_COMMAND;

    SystemRestoreFlow(UpgLogger logger, BlockingQueue<String> cmdQueue, String EXIT_COMMAND) {
        this.logger = logger;
        this.cmdQueue = cmdQueue;
        this.EXIT_COMMAND = EXIT_COMMAND;
    }
    
    @Override
    void executeWorkFlow() {
        Settings settings = Settings.getInstance();
        logger.info(lang.entxt("JM_10"));
        Map<Integer, Job> jobsTableBuffer = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        // A job that passes the check must be in jobsTable, or requireNonNull throws and ends the
        // flow.
        for (Integer jobId : settings.systemRestoreJobs()) {
            if (!jobCanRestore(jobId)) {
                continue;
            }
            sb.append(jobId).append(",");
            Job pJob = Objects.requireNonNull(AutoUpgMain.jobsTable.get(jobId));
            pJob.setOperation(Operation.STOPPED);
            pJob.setStatus(Status.ABORTED);
            jobsTableBuffer.put(jobId, pJob);
        }
        if (jobsTableBuffer.size() == 0) {
            logger.info(lang.entxt("JM_12"));
            StdUtil.errPrintln(lang.entxt("JM_12"));
            try {
                cmdQueue.put(EXIT_COMMAND);
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
            }
            return;
        }
        // This is reached only with a non-empty buffer, so at least one "id," was appended.
        // Removing the last character drops the trailing comma, so "7,9," becomes "7,9".
        sb.deleteCharAt(sb.length() - 1);
        logger.info(lang.entxt("JM_13", sb.toString()));
        for (Map.Entry<Integer, Job> entry : jobsTableBuffer.entrySet()) {
            try {
                UpgradeConfig uc = Settings.getInstance().findUpgradeConfigFromSID(entry.getValue().getDbname());
                logger.info(lang.entxt("REST_START", entry.getKey(), uc.getDbName()), lang.txt("REST_START", entry.getKey(), uc.getDbName()));

                String cmd = String.format("restore -job %d", entry.getKey());
                logger.info(cmd);
                cmdQueue.put(cmd);
                // Spaces the restore commands five seconds apart. On interrupt the flag is set
                // again so the interruption stays visible to the thread.
                TimeUnit.SECONDS.sleep(5L);
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Delegates to JobFlowController, which analyzes the restore and prints any error to the
     * console. Its canContinue result decides whether the job is restored.
     */
    private boolean jobCanRestore(int jobid) {
        JobFlowController jobFlowController = new JobFlowController(jobid, logger, null);
        jobFlowController.analyzeRestore();
        jobFlowController.printErrorMsgToConsole();
        return jobFlowController.canContinue();
    }
}
