/*
 * Checks whether a console abort, restore or resume command may run against one job, given that
 * job's state and the shared abort and restore queues in AutoUpgMain. The caller constructs it for
 * a job id and command, calls analyzeCommand, and then asks canContinue. It then prints either the
 * error or the sync message to the console. Each branch either fills the error pair, which is
 * logged as a warning at once, or fills the sync pair, or leaves both null. A non-null errorMsg is
 * the one signal that the command is refused.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.Objects;
import java.util.Optional;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.Abort;
import oracle.upgrade.autoupgrade.console.cmds.Restore;
import oracle.upgrade.autoupgrade.console.cmds.Resume;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.PdbConversionOption;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.StageOrder;

/**********************************************************************
 *
 * The class designed to keep check of the command flow during the
 * abort/restore/resume/etc stages.
 *
 **********************************************************************/

public class JobFlowController extends BackBone {
    private final Language lang = Language.getInstance();
    private final Settings settings = Settings.getInstance();
    /**
     * Only its runtime type matters: analyzeCommand dispatches on it.
     */
    private final Cmd cmd;
    private final UpgLogger logger;
    /**
     * Looked up in AutoUpgMain.jobsTable and null when no job has that id, so every analyze method
     * checks it before anything else.
     */
    private final Job job;
    private final int jobId;

    /**
     * Sync message pair, the entxt and txt renderings of one key. printSyncMsgToConsole logs both
     * and prints syncMsg.
     */
    private String syncMsg = null, syncMsgloc = null;
    /**
     * Error pair, filled with the entxt and txt renderings of one key. canContinue tests only
     * errorMsg, and printErrorMsgToConsole prints only errorMsgLoc.
     */
    private String errorMsg = null, errorMsgLoc = null;

    public JobFlowController(final int pJobId, final UpgLogger plogger,
            final Cmd pcmd) {

        this.jobId = pJobId;
        this.job = AutoUpgMain.jobsTable.get(pJobId);
        this.logger = plogger;
        this.cmd = pcmd;
    }

    /**
     * Any other command type leaves all messages null, so canContinue returns true and neither
     * print method writes anything.
     */
    public void analyzeCommand() {
        if (cmd instanceof Abort) {
            analyzeAbort();
        }
        else if (cmd instanceof Restore) {
            analyzeRestore();
        }
        else if (cmd instanceof Resume) {
            analyzeResume();
        }
    }

    private void analyzeAbort() {

        if (job == null) {
            errorMsg = lang.entxt("JOB_NOT_EXISTS", this.jobId, "abort");
            errorMsgLoc = lang.txt("JOB_NOT_EXISTS", this.jobId, "abort");

            logErrorMsg();
            return;
        }

        // A job whose operation is already STOPPED cannot be aborted again.
        if (job.getOperation() == Operation.STOPPED) {
            errorMsg = lang.entxt("JF_ALREADY_STOPPED", jobId);
            errorMsgLoc = lang.txt("JF_ALREADY_STOPPED", jobId);

            logErrorMsg();
            return;
        }

        // Abort is refused while a restore entry for this job exists and does not yet report done.
        if (AutoUpgMain.restoreQueue.containsKey(jobId)
                && !AutoUpgMain.restoreQueue.get(jobId).isDone()) {
            errorMsg = lang.entxt("JF_BEING_RESTORED", jobId);
            errorMsgLoc = lang.txt("JF_BEING_RESTORED", jobId);

            logErrorMsg();
            return;
        }

        // An abort entry in QUEUED, PREPARING or IN_PROGRESS means an abort is already under way.
        // FINISHED and FAILED each get their own message.
        TaskState state = AutoUpgMain.abortQueue.get(jobId);
        if (state != null
                && (state.equals(TaskState.QUEUED)
                || state.equals(TaskState.PREPARING)
                || state.equals(TaskState.IN_PROGRESS))) {
            errorMsg = lang.entxt("ABORT_IN_PROGRESS", this.jobId, state.name());
            errorMsgLoc = lang.txt("ABORT_IN_PROGRESS", this.jobId, state.name());

            logErrorMsg();
            return;

        }

        if (state != null && state.equals(TaskState.FINISHED)) {
            errorMsg = lang.txt("ABORT_DONE", this.jobId, state.name());
            errorMsgLoc = lang.txt("ABORT_DONE", this.jobId, state.name());

            logErrorMsg();
            return;
        }

        if (state != null && state.equals(TaskState.FAILED)) {
            errorMsg = lang.entxt("ABORT_FAILED", this.jobId, state.name());
            errorMsgLoc = lang.txt("ABORT_FAILED", this.jobId, state.name());

            logErrorMsg();
            return;
        }

        // The sync message is set only when the job has no abort entry at all. An entry in any
        // state not tested above passes with both message pairs left null.
        if (!AutoUpgMain.abortQueue.containsKey(jobId)) {
            syncMsg = lang.entxt("ABORT_JOB", jobId, job.getDbname());
            syncMsgloc = lang.txt("ABORT_JOB", jobId, job.getDbname());
        }
    }

    public void analyzeRestore() {
        final boolean isSystemRestore = Settings.getInstance().isSystemRestore();

        // Restore is accepted only in DEPLOY mode; every other mode is refused before the job is
        // even looked at.
        if (settings.getDepMode() != DeployMode.DEPLOY) {
            errorMsg = lang.txt("RJ_INV_DEP");
            errorMsgLoc = lang.txt("RJ_INV_DEP");

            logErrorMsg();
            return;
        }

        // A missing job gets a different message key depending on whether this is a system
        // restore.
        if (this.job == null) {
            if (!isSystemRestore) {
                errorMsg = lang.txt("RJ_JOB_NOT_EXIST", this.jobId);
                errorMsgLoc = lang.txt("RJ_JOB_NOT_EXIST", this.jobId);
            }
            else {
                errorMsg = lang.txt("JM_11", this.jobId);
                errorMsgLoc = lang.txt("JM_11", this.jobId);
            }

            logErrorMsg();
            return;
        }

        // A job that JobsReporter already lists as restored cannot be restored twice; this holds
        // for system restore too.
        if (JobsReporter.getRestoredJobs()
                .contains(AutoUpgMain.jobsTable.get(jobId))) {
            errorMsg = lang.entxt("JM_14", jobId);
            errorMsgLoc = lang.txt("JM_14", jobId);

            logErrorMsg();
            return;
        }

        // For a system restore the checks stop here with errorMsg still null, so canContinue
        // returns true and no sync message is set.
        if (isSystemRestore) {
            return;
        }

        // An ordinary restore needs a STOPPED job with no unfinished abort and no restore already
        // running.
        if (job.getOperation() != Operation.STOPPED) {
            errorMsg = lang.entxt("JF_NOT_STOPPED", jobId);
            errorMsgLoc = lang.txt("JF_NOT_STOPPED", jobId);

            logErrorMsg();
            return;
        }

        if (AutoUpgMain.abortQueue.containsKey(jobId)
                && !AutoUpgMain.abortQueue.get(jobId).isDone()) {
            errorMsg = lang.entxt("JF_BEING_ABORTED", jobId);
            errorMsgLoc = lang.txt("JF_BEING_ABORTED", jobId);
            
            logErrorMsg();
            return;
        }

        if (Restore.restoreInProgress(job)) {
            errorMsg = lang.entxt("JF_BEING_RESTORED", jobId);
            errorMsgLoc = lang.txt("JF_BEING_RESTORED", jobId);
            
            logErrorMsg();
            return;
        }

        // Throws NullPointerException when no upgrade config matches the job's database name.
        UpgradeConfig uc = Objects
                .requireNonNull(settings.findUpgradeConfigFromSID(job.getDbname()));


        // True when no container key in the PDB option map is plugged in, including when the map
        // is empty. This picks between the whole-database checks and the plug-in checks.
        boolean noPlugins = uc.getPdbOptionMap()
                .keySet()
                .stream()
                .noneMatch(Container::isPluggedIn);

        if (noPlugins) {
            // On this path the restore is refused for SE edition, when the config has no
            // restoration, when the job is still before Stage.GRP, and when compatible was raised
            // and the COMPATIBLE_PARAMETER_TASK context exists. It is also refused when the job
            // has no GRP name for this config; the checks run in that order and the first hit
            // wins.
            if (uc.getDbEdition() == DbEdition.SE) {
                errorMsg = lang.entxt("RJ_JOB_DB_IS_SE", uc.getSID());
                errorMsgLoc = lang.txt("RJ_JOB_DB_IS_SE", uc.getSID());

                logErrorMsg();
                return;
            }

            if (!uc.isRestoration()) {
                errorMsg = lang.entxt("RJ_JOB_DB_NO_BACKUP", uc.getSID());
                errorMsgLoc = lang.txt("RJ_JOB_DB_NO_BACKUP", uc.getSID());

                logErrorMsg();
                return;
            }

            if (Utilities.getStageOrder(job, Stage.GRP) == StageOrder.BEFORE) {
                errorMsg = lang.entxt("JF_WRONG_STAGE", jobId);
                errorMsgLoc = lang.txt("JF_WRONG_STAGE", jobId);

                logErrorMsg();
                return;
            }

            if (uc.isRaiseCompatible()
                    && getJob().getJobContext("COMPATIBLE_PARAMETER_TASK")
                    .isPresent()) {
                errorMsg = lang.entxt("JF_COMPATIBLE", jobId);
                errorMsgLoc = lang.txt("JF_COMPATIBLE", jobId);

                logErrorMsg();
                return;
            }

            if (job.getGrpName(uc) == null) {
                errorMsg = lang.entxt("RJ_JOB_NO_GRP", jobId);
                errorMsgLoc = lang.txt("RJ_JOB_NO_GRP", jobId);

                logErrorMsg();
                return;
            }
        }
        else {
            // For plugged-in containers, any one whose conversion option has base NOCOPY blocks
            // the restore.
            final Optional<PdbConversionOption> usesNoCopyOption = uc.getPdbOptionMap()
                    .keySet().stream().filter(Container::isPluggedIn)
                    .map(c -> uc.getPdbOptions(c).getConversionOption())
                    .filter(option -> option
                            .getBaseOption() == PdbConversionOption.BaseOption.NOCOPY)
                    .findAny();

            if (usesNoCopyOption.isPresent()) {
                errorMsg = lang.entxt("RJ_NOCOPY_ONLY");
                errorMsgLoc = lang.txt("RJ_NOCOPY_ONLY");

                logErrorMsg();
                return;
            }
        }

        // A restore that passes every check leaves both sync fields null, so printSyncMsgToConsole
        // prints nothing for it.
        syncMsg = null;
        syncMsgloc = null;
    }

    private void analyzeResume() {

        if (this.job == null) {
            errorMsg = lang.entxt("JOB_NOT_EXISTS", this.jobId, "resume");
            errorMsgLoc = lang.txt("JOB_NOT_EXISTS", this.jobId, "resume");

            logErrorMsg();
            return;
        }

        // A job that JobsMonitor judges finished successfully has nothing left to resume.
        if (JobsMonitor.checkForSuccessfulJob(job)) {
            errorMsg = lang.txt("JOB_FINISHED", this.jobId, "resume");
            errorMsgLoc = lang.txt("JOB_FINISHED", this.jobId, "resume");

            logErrorMsg();
            return;
        }

        // Resume needs a STOPPED job with no unfinished abort or restore entry, and is refused
        // outright in system-restore mode.
        if (this.job.getOperation() != Operation.STOPPED) {
            errorMsg = lang.entxt("JF_NOT_STOPPED", this.jobId);
            errorMsgLoc = lang.txt("JF_NOT_STOPPED", this.jobId);

            logErrorMsg();
            return;
        }

        if (AutoUpgMain.abortQueue.containsKey(jobId)
                && !AutoUpgMain.abortQueue.get(jobId).isDone()) {
            errorMsg = lang.entxt("JF_BEING_ABORTED", jobId);
            errorMsgLoc = lang.txt("JF_BEING_ABORTED", jobId);

            logErrorMsg();
            return;
        }

        if (AutoUpgMain.restoreQueue.containsKey(jobId)
                && !AutoUpgMain.restoreQueue.get(jobId).isDone()) {
            errorMsg = lang.entxt("JF_BEING_RESTORED", jobId);
            errorMsgLoc = lang.txt("JF_BEING_RESTORED", jobId);

            logErrorMsg();
            return;
        }

        if (Settings.getInstance().isSystemRestore()) {
            errorMsg = lang.entxt("JF_NO_RESUME", this.jobId);
            errorMsgLoc = lang.txt("JF_NO_RESUME", this.jobId);

            logErrorMsg();
            return;
        }

        // Reached only when every check passed; this is the only path in analyzeResume that sets
        // the sync message.
        syncMsg = lang.entxt("RESUME_JOB", this.jobId, this.job.getDbname());
        syncMsgloc = lang.txt("RESUME_JOB", this.jobId, this.job.getDbname());
    }

    @Override
    public Job getJob() {
        // Throws NullPointerException when the constructor found no job for the id.
        return Objects.requireNonNull(this.job); }

    private void logErrorMsg() {
        // Both renderings must be present, since the warning is logged with both.
        if (this.errorMsg != null && this.errorMsgLoc != null) {
            this.logger.warn(this.errorMsg, this.errorMsgLoc);
        }
    }

    public void printErrorMsgToConsole() {
        if (this.errorMsgLoc != null) {
            StdUtil.errPrintln(this.errorMsgLoc);
        }
    }
    public void printSyncMsgToConsole() {
        // Logs both renderings, then prints syncMsg on standard output, whereas errors print
        // errorMsgLoc on standard error.
        if (this.syncMsg != null) {
            logger.info(this.syncMsg, this.syncMsgloc);
            StdUtil.println(this.syncMsg);
        }
    }

    /**
     * Also true when analyzeCommand was never called or the command type was not recognised,
     * because errorMsg starts as null.
     */
    public boolean canContinue() {
        return this.errorMsg == null;
    }

}
