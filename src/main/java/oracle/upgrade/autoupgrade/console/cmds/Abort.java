/*
 * Lists or cancels nothing by itself: this console command aborts one job picked by number. The
 * constructor reads the job number from the end of the command text. It has a JobFlowController
 * analyze that number straight away, and the controller's canContinue verdict then gates execute,
 * detach and requireConfirmation alike. When the verdict allows it, the job is marked QUEUED in
 * the shared AutoUpgMain.abortQueue before AbortJob runs, so other commands that read that queue
 * see the request.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.AbortJob;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.TaskState;

/**
 * Concrete command ABORT.
 *
 */
public final class Abort extends Cmd {
    /**
     * The language instance.
     */
    private final Language lang = Language.getInstance();
    /**
     * The JOB NUMBER.
     */
    private final int jobNo;
    /**
     * The logger.
     */
    private final UpgLogger logger;
    /**
     * The table dispatchersTable.
     */
    private final Map<String, AbstractJob> dispatchersTable;
    /**
     * The job flow controller.
     */
    private final JobFlowController jobFlowController;

    /**
     * Parameterized constructor.
     *
     * @param cmd     The command to be executed.
     * @param logger  The logger
     * @param dispatchersTable The dispatchers table
     */
    public Abort(final String cmd, final UpgLogger logger, final Map<String, AbstractJob> dispatchersTable) {
        // The job number is whatever follows the last space, so "abort -job 101" yields "101".
        // With no space, lastIndexOf gives -1 and the whole string is used. Non-numeric text makes
        // parseInt throw NumberFormatException, so the command is never built.
        final String jobNoStr = cmd.substring(cmd.lastIndexOf(" ") + 1);
        this.jobNo = Integer.parseInt(jobNoStr);
        this.logger = logger;
        this.dispatchersTable = dispatchersTable;
        // The analysis runs inside the constructor, so canContinue already holds a result before
        // synchronous, execute or any of the query methods is called.
        this.jobFlowController = new JobFlowController(jobNo, logger, this);
        jobFlowController.analyzeCommand();
    }

    @Override
    public void synchronous() {
        jobFlowController.printSyncMsgToConsole();
    }

    @Override
    public void execute() {
        // A rejected job prints the controller's error and returns before the abort queue is
        // touched.
        if (!jobFlowController.canContinue()) {
            jobFlowController.printErrorMsgToConsole();
            return;
        }
        // Add job into queue
        AutoUpgMain.abortQueue.put(jobNo, TaskState.QUEUED);
        // Process Aborts
        final AbortJob aborter = new AbortJob(jobNo, dispatchersTable, logger);
        aborter.abortJobNo();
    }

    @Override
    public boolean detach() {
        // The command detaches only when the job passed analysis; the null check guards against an
        // unset controller.
        return jobFlowController!= null && jobFlowController.canContinue();
    }

    @Override
    public boolean requireConfirmation() {
        // This is the same test as in detach, so a rejected job is neither detached nor confirmed.
        return jobFlowController!= null && jobFlowController.canContinue();
    }

    @Override
    public String question() {
        // The confirmation question embeds the parsed job number.
        return lang.txt("A_1", jobNo);
    }
}
