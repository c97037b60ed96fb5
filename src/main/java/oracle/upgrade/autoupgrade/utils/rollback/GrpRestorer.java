/*
 * Builds and runs, on its own thread, an ordered list of restore steps that returns a job's
 * database to its pre-upgrade state and records progress in a shared work queue. The constructor
 * resolves handles for the source, the target and the target CDB, and fixes which copied PDBs may
 * need removal. run then picks steps by the work option: shutdowns, guaranteed-restore-point
 * flashback and reopen for in-place modes, or PDB removal and CDB reset for conversion modes. A
 * common tail of RAC, post-restore and context-reset steps follows. Steps share mutable state: the
 * cached source and target status, the current step number and the message pair that a failing
 * step leaves for run's error handler.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.config.RACAwareness;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceRestorer;
import oracle.upgrade.autoupgrade.jobManager.JobManagerUtils;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG2002;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.rollback.actions.RevertAfterAction;
import oracle.upgrade.autoupgrade.utils.rollback.actions.RevertBeforeAction;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.PdbConversionOption;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Restores a job's database to its guaranteed restore point state.
 */
public final class GrpRestorer extends BackBone implements Runnable {

    /**
     * Supplies both the English text (entxt) for logs and the localized text (txt) for progress
     * details.
     */
    private final Language lang = Language.getInstance();
    private final Job job;
    private final UpgradeConfig uc;
    private final WorkOption workOption;
    private final int jobId;
    private final UpgLogger logger;
    /**
     * Shared with the caller and keyed by job id; updateRestoreQ overwrites this job's entry at
     * each state change.
     */
    private final Map<Integer, TaskState> workQueue;
    /**
     * Plugged-in containers whose conversion base option is COPY, fixed at construction. It is
     * non-empty only when some container is plugged in, which is also the only case in which
     * dbTargetCDB is non-null.
     */
    private final List<Container> containers;
    private final Database dbSource;
    private final Database dbTarget;
    /**
     * Null when no container is plugged in; otherwise initialize requires it to be OPEN before any
     * PDB removal runs.
     */
    private final Database dbTargetCDB;
    /**
     * Cached status rather than a live value: initialize reads it, and the shutdown, mount and
     * flashback steps update it so later steps can skip work already done.
     */
    private DBStatus sourceStatus;
    private DBStatus targetStatus;
    /**
     * English (msgeng) and localized (msgloc) texts set by a step just before it throws UPG2002;
     * run's AutoUpgException handler logs and reports them.
     */
    private String msgeng = null;
    private String msgloc = null;
    private final String grpName;
    private final String beforeUpgPFile;
    private final String afterUpgPfile;
    /**
     * Written by finishRestore as the job's final stage; only openTarget changes it, to
     * NONCDBTOPDB.
     */
    private Stage finalStage = Stage.SETUP;
    /**
     * Total step count and the index of the running step; steps read both to build their "phase n
     * of m" texts.
     */
    private int numPhases;
    private int stepNum = 0;

    /**
     * Resolves every handle up front; the database handles are tagged with the GRPRESTORE stage
     * name.
     */
    public GrpRestorer(UpgradeConfig uc, int jobId, Map<Integer,
            TaskState> workQueue, UpgLogger logger) {
        // Registers the job id on the base class before getJob and the other inherited update
        // calls are used.
        this.setJobId(jobId);
        this.uc = uc;
        this.workOption = this.uc.getWorkOption();
        this.job = this.getJob();
        this.jobId = jobId;
        this.logger = logger;
        this.workQueue = workQueue;
        this.grpName = this.job.getGrpName(uc);
        this.beforeUpgPFile = PFileLocation.getBeforePFileLocation(uc);
        this.afterUpgPfile = PFileLocation.getAfterPFileLocation(uc);
        // True when no container is plugged in; in that case no target CDB handle is made.
        boolean noPlugins = uc.getPdbOptionMap().keySet().stream().
                noneMatch(Container::isPluggedIn);
        this.dbSource = Database.useSource(logger, uc, Stage.GRPRESTORE.name());
        // A target handle exists only for in-place upgrades and for noncdb2pdb. Otherwise it stays
        // null and initialize treats the target as CLOSED, so shutdownTarget never touches it.
        this.dbTarget = !workOption.isInPlaceUpgrade() &&
                workOption != WorkOption.noncdb2pdb ? null :
                Database.useTarget(logger, uc, Stage.GRPRESTORE.name());
        this.dbTargetCDB = noPlugins ? null :
                Database.useTargetCDB(logger, uc, Stage.GRPRESTORE.name());
        // The same pluggedIn filter as noPlugins, so any container listed here guarantees a
        // non-null dbTargetCDB for removeAnyCreatedPdbs.
        this.containers = uc.getPdbOptionMap().keySet().stream().
                filter(Container::isPluggedIn).
                filter(c -> uc.getPdbOptions(c).getConversionOption().
                        getBaseOption() == PdbConversionOption.BaseOption.COPY).
                collect(Collectors.toList());
    }

    /**
     * Any failure stops the remaining steps. The queue entry then becomes FAILED and the job
     * becomes STOPPED/ERROR; setEndMark runs in all cases.
     */
    @Override
    public void run() {
        logger.info(lang.entxt("REST_START", jobId, uc.getDbName()),
                lang.txt("REST_START", jobId, uc.getDbName()));
        try {
            // Steps are added in execution order and run one at a time. Example: normal mode on
            // Linux gives 9 mode steps plus 5 common steps, so numPhases is 14; it is 15 on
            // Windows because restoreWindowServices is added.
            List<RestoreStep> restoreSteps = new ArrayList<>();

            /*
                STEP I: Initialize
             */
            restoreSteps.add(this::initialize);

            /*
                STEP II: Cleanup and Restoration
             */

            switch (workOption) {
                // In-place path: revert after-actions, stop both databases and the RAC resource,
                // mount the source, check the restore point, flash back, open with resetlogs,
                // reopen, then restore Data Guard.
                case normal:
                case proactiveFixups:
                    restoreSteps.add(new RevertAfterAction(jobId, uc, logger));
                    restoreSteps.add(this::shutdownTarget);
                    restoreSteps.add(this::shutdownSource);
                    restoreSteps.add(this::shutdownRacMode);

                    //Windows Services Restore
                    if (Constants.IS_WINDOWS) {
                        restoreSteps.add(this::restoreWindowServices);
                    }
                    restoreSteps.add(this::mountSource);
                    restoreSteps.add(this::flashbackAndOpen);
                    restoreSteps.add(this::openSource);
                    restoreSteps.add(new RestoreDG(jobId, uc, logger));
                    break;

                // Drops the copied PDBs and undoes the CDB conversion first. If there is a restore
                // point name, the source is flashed back; without one, the target is simply
                // reopened with the after-upgrade pfile.
                case noncdb2pdb:
                    restoreSteps.add(this::removeAnyCreatedPdbs);
                    restoreSteps.add(this::resetToNonCDB);
                    restoreSteps.add(this::shutdownTarget);
                    // A job with no guaranteed restore point name cannot be flashed back, so the
                    // branch depends on grpName.
                    if (this.grpName != null) {
                        // Windows Services Restore
                        if (Constants.IS_WINDOWS) {
                            restoreSteps.add(this::restoreWindowServices);
                        }
                        restoreSteps.add(this::shutdownSource);
                        restoreSteps.add(this::mountSource);
                        restoreSteps.add(this::flashbackAndOpen);
                        restoreSteps.add(this::openSource);
                    } else {
                        restoreSteps.add(this::openTarget);
                    }
                    break;

                // Like noncdb2pdb, but here the source itself is shut down. The flashback runs
                // only when a restore point name exists, and the source is reopened either way.
                case noncdb20:
                    restoreSteps.add(this::removeAnyCreatedPdbs);
                    restoreSteps.add(this::resetToNonCDB);
                    restoreSteps.add(this::shutdownSource);
                    // When grpName is null, the source is reopened as it is after the PDB cleanup,
                    // with no flashback.
                    if (this.grpName != null) {
                        // Windows Services Restore
                        if (Constants.IS_WINDOWS) {
                            restoreSteps.add(this::restoreWindowServices);
                        }
                        restoreSteps.add(this::mountSource);
                        restoreSteps.add(this::flashbackAndOpen);
                    }
                    restoreSteps.add(this::openSource);
                    break;

                // Only PDB cleanup and a source restart; no flashback is attempted for this
                // option.
                case sameverpdb:
                    restoreSteps.add(this::removeAnyCreatedPdbs);
                    restoreSteps.add(this::resetToNonCDB);
                    restoreSteps.add(this::shutdownSource);
                    restoreSteps.add(this::openSource);
                    break;

                // Drops the target copies and re-creates any missing PDB in the source; no
                // database is shut down or flashed back. Work options not listed in this switch
                // run only initialize and the common steps.
                case unplugPlug:
                    restoreSteps.add(this::removeAnyCreatedPdbs);
                    restoreSteps.add(this::recreatePdbs);
                    break;
            }

            /*
                STEP III: Common Restores
             */

            //RAC downgrade if the database is a clusterware resource
            restoreSteps.add(this::racDowngrade);
            // These common steps run after the mode-specific ones, so they see the database in its
            // restored state.
            restoreSteps.add(new PostRestore(jobId, uc, logger));
            restoreSteps.add(new RevertBeforeAction(jobId, uc, logger));
            // resetContext must come after racDowngrade and shutdownRacMode, which read
            // RAC_IN_TARGET and RAC_META_UPGRADE from the job context.
            restoreSteps.add(this::resetContext);
            // Runs after the context reset, so the job_was_restored flag it adds survives the
            // reset.
            restoreSteps.add(this::finishRestore);

            /*
                EXECUTE RESTORE STEPS
             */

            // Restore operation started.
            numPhases = restoreSteps.size();
            // stepNum is the zero-based index of the step about to run; each step uses it in its
            // own messages.
            stepNum = 0;
            for (RestoreStep step : restoreSteps) {
                // Step 0 is initialize, which sets its own preparing message; later steps get a
                // "phase n of numPhases" message, for example "phase 1 of 14" for the second step
                // in normal mode.
                if (stepNum != 0) {
                    this.updateMessage(lang.txt("REST_PHASE_MSG", stepNum, numPhases));
                }
                logger.info(lang.entxt("REST_PROGRESS", jobId,
                        step.getClass().getName(), stepNum, numPhases));
                // A step reports failure only by throwing; a normal return moves on to the next
                // step.
                step.runStep();
                stepNum = stepNum + 1;
            }

        } catch (AutoUpgException e) {
            // The message pair is present only when a step set it before throwing. Otherwise the
            // details text stays empty and only the exception message is shown.
            String text = "";
            if (msgloc != null) {
                text = msgloc;
                this.updateDetails(msgloc);
            }
            if (msgeng != null) {
                logger.error(msgeng, msgloc);
            }
            // The exception message is carried in the last argument, so details still appear when
            // no step message was set.
            this.updateProgressStatusError(text, "", "", "", true,
                    lang.txt("REST_UNEXPECTED_EXCEPTION", e.getMessage()));
            updateRestoreQ(TaskState.FAILED);
            updateOperationAndStatus(Operation.STOPPED, Status.ERROR);
        } catch (Exception e) {
            // Covers unchecked failures such as the IllegalStateException from initialize or
            // errors from the action objects; these are logged with the stack trace as warnings.
            this.updateProgressStatusError("", "", "", "", true,
                    lang.txt("REST_UNEXPECTED_EXCEPTION", e.getMessage()));
            logger.warn(lang.entxt("REST_UNEXPECTED_EXCEPTION", e.getMessage()), e);
            updateRestoreQ(TaskState.FAILED);
            updateOperationAndStatus(Operation.STOPPED, Status.ERROR);
        } finally {
            // Runs after success and failure alike; on success finishRestore has already called it
            // once.
            this.setEndMark();
        }
    }

    /**
     * Does nothing unless the database is a clusterware resource. The RAC_IN_TARGET job context
     * entry decides whether the target or the source RAC resource is stopped.
     */
    private void shutdownRacMode() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        if (!uc.getRACInfo().isClusterwareResource()) {
            return;
        }
        if (this.getJobContext(RollBackList.RAC_IN_TARGET.name()).isPresent()) {
            logger.info(lang.entxt("REST_M1", dbTarget));
            DispatcherHelperEngine.shutdownTargetRAC(new DispatcherHelper.DispatcherHelperBuilder().
                    db(dbTarget).uc(uc).logger(logger).job(job.getJobId()).build());
        } else {
            logger.info(lang.entxt("REST_M2", dbSource));
            DispatcherHelperEngine.shutdownSourceRAC(new DispatcherHelper.DispatcherHelperBuilder().
                    db(dbSource).uc(uc).logger(logger).job(job.getJobId()).build());
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Gatekeeper step. It checks that the job may be restored, moves the queue entry to PREPARING,
     * records the live database statuses and refuses to continue when they conflict. It ends by
     * setting IN_PROGRESS.
     */
    private void initialize() throws AutoUpgException {
        logger.info(lang.entxt("REST_PREPARING", jobId));
        // A job that fails verifyJobStatus throws before any queue or stage update.
        if (!this.verifyJobStatus(this.job)) {
            msgeng = lang.entxt("REST_VERIFY_ERR", jobId, "[" + uc.getDbName() + "]");
            msgloc = lang.txt("REST_VERIFY_ERR", jobId, "[" + uc.getDbName() + "]");
            throw new UPG2002();
        }
        updateRestoreQ(TaskState.PREPARING);
        updateStage(Stage.GRPRESTORE);
        updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.RUNNING,
                lang.txt("REST_PREPARING_MSG", jobId));
        updateDetails(lang.txt("REST_PREPARING", jobId));

        logger.info(lang.entxt("REST_DB_STATUS_MSG", jobId, uc.getDbName()));
        sourceStatus = dbSource.getDbStatus();
        logger.info(lang.entxt("REST_SOURCE_STATUS", sourceStatus, uc.getDbName(), jobId));

        if (dbTarget != null) {
            // The target handle must point at the target database, not the target CDB; any other
            // setup is treated as a programming error.
            if (dbTarget.genEnv().getSelectDB() == ExecutionEnv.SelectDB.TARGET_CDB) {
                throw new IllegalStateException();
            }
            targetStatus = dbTarget.getDbStatus();
            logger.info(lang.entxt("REST_TARGET_STATUS", targetStatus, uc.getDbName(), jobId));
        } else {
            targetStatus = DBStatus.CLOSED;
        }

        // PDB removal runs SQL in the target CDB, so the CDB must already be OPEN; MOUNTED or
        // CLOSED aborts the restore.
        if (dbTargetCDB != null) {
            DBStatus targetCDBStatus = dbTargetCDB.getDbStatus();
            logger.info(lang.entxt("REST_TARGET_CDB_STATUS",
                    targetCDBStatus, uc.getTargetCdb(), jobId));
            if (targetCDBStatus != DBStatus.OPEN) {
                msgeng = lang.entxt("REST_TARGET_CDB_NOT_OPEN", uc.getTargetCdb());
                msgloc = lang.txt("REST_TARGET_CDB_NOT_OPEN", uc.getTargetCdb());
                throw new UPG2002();
            }
        }

        // Skip this check on Windows
        if (!Constants.IS_WINDOWS) {
            logger.info(lang.entxt("REST_DB_INV_STATE_CHECK", jobId, uc.getDbName()));
            // Source and target must not both be running. Example: source OPEN with target CLOSED
            // passes; source OPEN with target MOUNTED throws.
            if (sourceStatus != DBStatus.CLOSED && targetStatus != DBStatus.CLOSED) {
                msgeng = lang.entxt("REST_DB_INV_STATE", jobId, uc.getDbName());
                msgloc = lang.txt("REST_DB_INV_STATE", jobId, uc.getDbName());
                throw new UPG2002();
            }
        } else {
            // On Windows the target status is never read for the check; forcing CLOSED makes
            // shutdownTarget skip the target shutdown.
            targetStatus = DBStatus.CLOSED;
        }
        updateRestoreQ(TaskState.IN_PROGRESS);
    }

    /**
     * Shuts the target down only when its cached status is not CLOSED; a failed shutdown, with the
     * database still up, aborts the restore.
     */
    private void shutdownTarget() throws AutoUpgException {
        updateDetails(lang.txt("REST_PHASE_SHUTDOWN_TARGET",
                stepNum, numPhases, "", ""));

        logger.info(lang.entxt("REST_PHASE_SHUTDOWN_TARGET",
                stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
        if (targetStatus != DBStatus.CLOSED) {
            if (!shutdownThisDB(dbTarget)) {
                msgeng = lang.entxt("REST_PHASE_SHUTDOWN_TARGET_ERR",
                        stepNum, jobId, "[" + uc.getDbName() + "]");
                msgloc = lang.txt("REST_PHASE_SHUTDOWN_TARGET_ERR",
                        stepNum, jobId, "[" + uc.getDbName() + "]");
                throw new UPG2002();
            }
        }
        // Set on every path, so later steps treat the target as closed, including when no shutdown
        // was needed.
        targetStatus = DBStatus.CLOSED;
    }

    /**
     * A source already CLOSED or MOUNTED is left alone. A MOUNTED source keeps that status, so
     * mountSource then skips the mount.
     */
    private void shutdownSource() throws AutoUpgException {
        updateDetails(lang.txt("REST_PHASE_SHUTDOWN_SOURCE",
                stepNum, numPhases, "", ""));

        logger.info(lang.entxt("REST_PHASE_SHUTDOWN_SOURCE",
                stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
        // Only a successful shutdown changes the cached status to CLOSED.
        if (sourceStatus != DBStatus.CLOSED && sourceStatus != DBStatus.MOUNTED) {
            if (!shutdownThisDB(dbSource)) {
                msgeng = lang.entxt("REST_PHASE_SHUTDOWN_SOURCE_ERR",
                        stepNum, jobId, "[" + uc.getDbName() + "]");
                msgloc = lang.txt("REST_PHASE_SHUTDOWN_SOURCE_ERR",
                        stepNum, jobId, "[" + uc.getDbName() + "]");
                throw new UPG2002();
            }
            sourceStatus = DBStatus.CLOSED;
        }
    }

    /**
     * Drops each copied PDB from the target CDB by its target name. When containers is empty the
     * loop does nothing and dbTargetCDB is never used.
     */
    private void removeAnyCreatedPdbs() throws AutoUpgException {
        updateDetails(lang.txt("REST_PHASE_REMOVE_PDBS",
                stepNum, numPhases, uc.getTargetCdb()));

        logger.info(lang.entxt("REST_PHASE_REMOVE_PDBS",
                stepNum, numPhases, uc.getTargetCdb()));
        // Any SQLException stops the loop and aborts the restore with the cause attached; PDBs
        // already dropped stay dropped.
        for (Container container : containers) {
            String targetPdbName = uc.getPdbOptions(container).getTargetName();
            try {
                logger.info(lang.entxt("REST_PHASE_REMOVE_PDB",
                        targetPdbName, uc.getTargetCdb()));
                // The existence check lets the step run again after a partial earlier run without
                // failing on PDBs already removed; each PDB is shut down before it is dropped.
                if (dbTargetCDB.hasPdb(targetPdbName)) {
                    dbTargetCDB.shutDownDatabase(targetPdbName);
                    dbTargetCDB.dropPdbFromTargetCdb(container);
                }
            } catch (SQLException e) {
                msgeng = lang.entxt("REST_PHASE_REMOVE_PDB_ERR",
                        stepNum, numPhases, targetPdbName, uc.getTargetCdb());
                msgloc = lang.txt("REST_PHASE_REMOVE_PDB_ERR",
                        stepNum, numPhases, targetPdbName, uc.getTargetCdb());
                throw new UPG2002(e);
            }
        }
    }

    /**
     * Undoes a non-CDB to CDB conversion in the configuration. It changes nothing when the work
     * option has no transition stage or the configuration does not report a CDB.
     */
    private void resetToNonCDB() {
        updateDetails(lang.txt("REST_PHASE_RESET_NONCDB", stepNum, numPhases));

        logger.info(lang.entxt("REST_PHASE_RESET_NONCDB",
                stepNum, numPhases));

        // Both conditions are required. Example: uc.isCdb() true but no transition stage gives
        // false, and nothing is reset.
        boolean convertedToCdb = workOption.getTransitionStage().isPresent()
                && uc.isCdb();
        if (convertedToCdb) {
            containers.forEach(c -> c.setPluggedIn(false));
            // Reset in uc using restore step logger and save settings.
            uc.setNonCDBDuringRestore(logger);
            JobManagerUtils.saveSettings();
        }
    }

    /**
     * For unplugPlug, re-creates in the source any listed PDB that is missing, using the XML
     * descriptor path built for the DRAIN stage.
     */
    private void recreatePdbs() throws AutoUpgException {
        updateDetails(lang.txt("REST_PHASE_CREATE_PDBS", stepNum, numPhases, uc.getTargetCdb()));

        logger.info(lang.entxt("REST_PHASE_CREATE_PDBS",
                stepNum, numPhases, uc.getTargetCdb()));

        for (Container container : containers) {
            String pdbName = container.getName();
            try {
                // PDBs that still exist in the source are skipped, so only missing ones are
                // re-created.
                if (!dbSource.hasPdb(pdbName)) {
                    logger.info(lang.entxt("REST_PHASE_CREATE_PDB", pdbName, uc.getTargetCdb()));
                    // The properties are built only to obtain the descriptor file path for this
                    // container.
                    NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder().job(job.getJobId()).
                            logger(logger).uc(uc).stage(Stage.DRAIN).container(container).build();
                    dbSource.createOpenPdb(pdbName, properties.getXmlDescFullPath(), PdbConversionOption.createNoCopyInstanceForEmptyConfigFile());
                }
            } catch (SQLException e) {
                msgeng = lang.entxt("REST_PHASE_CREATE_PDB_ERR",
                        stepNum, numPhases, pdbName, uc.getTargetCdb());
                msgloc = lang.txt("REST_PHASE_CREATE_PDB_ERR",
                        stepNum, numPhases, pdbName, uc.getTargetCdb());
                throw new UPG2002(e);
            }
        }
    }

    /**
     * On Windows, replaces the target service with the source service and leaves the source
     * instance closed for mountSource. On other systems the method does nothing.
     */
    private void restoreWindowServices() throws AutoUpgException {
        if (Constants.IS_WINDOWS) {
            updateDetails(lang.txt("REST_PHASE_RESTORE_SERVICES",
                    stepNum, numPhases, "", ""));
            logger.info(lang.entxt("REST_PHASE_RESTORE_SERVICES",
                    stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
            // Delete the target service, then start the source service
            WindowsServiceRestorer winRestore =
                    new WindowsServiceRestorer(uc, logger, jobId);
            // Deleting the target service must succeed before the source service is started;
            // either failure aborts the restore.
            if (!winRestore.deleteTargetService()) {
                msgeng = lang.entxt("REST_PHASE_RESTORE_SERVICES_ERR", stepNum);
                msgloc = lang.txt("REST_PHASE_RESTORE_SERVICES_ERR", stepNum);
                throw new UPG2002();
            }

            if (!winRestore.startSourceService()) {
                msgeng = lang.entxt("REST_PHASE_RESTORE_SERVICES_ERR", stepNum);
                msgloc = lang.txt("REST_PHASE_RESTORE_SERVICES_ERR", stepNum);
                throw new UPG2002();
            }

            // Fixed 30-second pause after starting the service, before the source status is read;
            // an interrupt only ends the pause early.
            try {
                TimeUnit.SECONDS.sleep(30);
            } catch (InterruptedException e) {
                // continue
            }

            // Reads the live status rather than the cached one, and shuts the instance down if it
            // is up, so that mountSource starts from a closed instance.
            if (dbSource.getDbStatus() != DBStatus.CLOSED) {
                if (!shutdownThisDB(dbSource)) {
                    msgeng = lang.entxt("REST_PHASE_RESTORE_SERVICES_ERR", stepNum);
                    msgloc = lang.txt("REST_PHASE_RESTORE_SERVICES_ERR", stepNum);
                    throw new UPG2002();
                }
            }
        }
    }

    /**
     * Brings the source to MOUNTED if it is not already there, then requires the guaranteed
     * restore point to exist. The restore point check runs even when no mount was needed.
     */
    private void mountSource() throws AutoUpgException {
        // Relies on the status cached by initialize and shutdownSource; a MOUNTED source skips the
        // startup.
        if (sourceStatus != DBStatus.MOUNTED) {
            updateDetails(lang.txt("REST_PHASE_MOUNT_SOURCE",
                    stepNum, numPhases, " ", " "));

            logger.info(lang.entxt("REST_PHASE_MOUNT_SOURCE",
                    stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
            if (!mountDatabase(dbSource)) {
                msgeng = lang.entxt("REST_PHASE_MOUNT_SOURCE_ERR", stepNum);
                msgloc = lang.txt("REST_PHASE_MOUNT_SOURCE_ERR", stepNum);
                throw new UPG2002();
            }
            //reset the source status.
            sourceStatus = DBStatus.MOUNTED;
        }

        // grp restore point
        updateDetails(lang.txt("REST_PHASE_GRP_VALIDATION",
                stepNum, numPhases, " ", " "));
        logger.info(lang.entxt("REST_PHASE_GRP_VALIDATION",
                stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
        // reviewGRPStatus must see exactly one matching restore point; zero, more than one or a
        // failed query aborts before any flashback.
        if (!reviewGRPStatus()) {
            msgeng = lang.entxt("REST_PHASE_GRP_VALIDATION_ERR",
                    stepNum, jobId, "[" + uc.getDbName() + "]");
            msgloc = lang.txt("REST_PHASE_GRP_VALIDATION_ERR",
                    stepNum, jobId, "[" + uc.getDbName() + "]");
            throw new UPG2002();
        }
    }

    /**
     * Flashes the mounted source back to the restore point, then opens it with resetlogs. A
     * failure in either part aborts the restore.
     */
    private void flashbackAndOpen() throws AutoUpgException {
        updateDetails(lang.txt("REST_PHASE_FLASHBACK",
                stepNum, numPhases, " ", " "));

        logger.info(lang.entxt("REST_PHASE_FLASHBACK",
                stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
        // A CDB is flashed back from CDB$ROOT; flashbackDB logs the cause and returns false on
        // error.
        if (!flashbackDB()) {
            msgeng = lang.entxt("REST_PHASE_FLASHBACK_ERR",
                    stepNum, jobId, "[" + uc.getDbName() + "]");
            msgloc = lang.txt("REST_PHASE_FLASHBACK_ERR",
                    stepNum, jobId, "[" + uc.getDbName() + "]");
            throw new UPG2002();
        }

        updateDetails(lang.txt("REST_PHASE_OPEN_RESET_LOGS",
                stepNum, numPhases, " ", " "));
        logger.info(lang.entxt("REST_PHASE_OPEN_RESET_LOGS",
                stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
        if (!openDatabaseResetLogs()) {
            msgeng = lang.entxt("REST_PHASE_OPEN_RESET_LOGS_ERR",
                    stepNum, jobId, "[" + uc.getDbName() + "]");
            msgloc = lang.txt("REST_PHASE_OPEN_RESET_LOGS_ERR",
                    stepNum, jobId, "[" + uc.getDbName() + "]");
            throw new UPG2002();
        }
        // Lets later steps treat the source as open once resetlogs succeeds.
        sourceStatus = DBStatus.OPEN;
    }

    /**
     * Opens the source with the before-upgrade pfile. It fails when the open command returns
     * nonzero or the status afterwards is not OPEN.
     */
    private void openSource() throws AutoUpgException {
        updateDetails(lang.txt("REST_PHASE_SOURCE_OPENDB",
                stepNum, numPhases, " ", " "));
        logger.info(lang.entxt("REST_PHASE_SOURCE_OPENDB",
                stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
        if (!openDatabase(dbSource, beforeUpgPFile)) {
            msgeng = lang.entxt("REST_PHASE_SOURCE_OPENDB_ERR",
                    stepNum, jobId, "[" + uc.getDbName() + "]");
            msgloc = lang.txt("REST_PHASE_SOURCE_OPENDB_ERR",
                    stepNum, jobId, "[" + uc.getDbName() + "]");
            throw new UPG2002();
        }
    }

    /**
     * Used only in noncdb2pdb without a restore point name. It opens the target with the
     * after-upgrade pfile, so the job is left at the non-CDB to PDB stage.
     */
    private void openTarget() throws AutoUpgException {
        updateDetails(lang.txt("REST_PHASE_TARGET_OPENDB",
                stepNum, numPhases, " ", " "));
        logger.info(lang.entxt("REST_PHASE_TARGET_OPENDB",
                stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
        if (!openDatabase(dbTarget, afterUpgPfile)) {
            msgeng = lang.entxt("REST_PHASE_TARGET_OPENDB_ERR",
                    stepNum, jobId, "[" + uc.getDbName() + "]");
            msgloc = lang.txt("REST_PHASE_TARGET_OPENDB_ERR",
                    stepNum, jobId, "[" + uc.getDbName() + "]");
            throw new UPG2002();
        }
        // finishRestore writes this stage instead of the default SETUP.
        this.finalStage = Stage.NONCDBTOPDB;
    }

    /**
     * For clusterware resources only, puts the RAC registration back to the source release.
     */
    private void racDowngrade() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        if (!uc.getRACInfo().isClusterwareResource()) {
            return;
        }
        updateDetails(lang.txt("REST_PHASE_DG_SRVCTL", stepNum, numPhases));
        logger.info(lang.entxt("REST_PHASE_DG_SRVCTL", stepNum, numPhases));

        // The RAC_META_UPGRADE context entry means the RAC metadata had been upgraded, so srvctl
        // runs from the target environment; otherwise it runs from the source.
        ExecutionEnv env = this.getJobContext(RollBackList.RAC_META_UPGRADE.name()).isPresent() ?
                ExecutionEnv.getTargetEnv(uc) : ExecutionEnv.getSourceEnv(uc);

        // Set TNS_ADMIN in srvctl
        Optional<String> srvctlTnsAdmin = uc.getRACInfo().getTnsRac();
        if (srvctlTnsAdmin.isPresent()) {
            new RACAwareness(uc, env, logger).setEnvVarsInSRVCTL(
                    ExecutionEnv.EnvVar.TNS_ADMIN.name(), srvctlTnsAdmin.get());
        }
        // A fresh source handle tagged with the job's current stage name, not the GRPRESTORE name
        // used by the constructor's handles.
        Database dbn = Database.useSource(logger, uc, job.getStageName());
        DispatcherHelperEngine.downgradeRACSource(new DispatcherHelper.DispatcherHelperBuilder().
                db(dbn).uc(uc).logger(logger).job(job.getJobId()).build());
        logger.info(lang.entxt("END"));
    }

    /**
     * Clears the job context through the base class; later steps can no longer read earlier
     * context entries.
     */
    private void resetContext() {
        updateDetails(lang.txt("REST_PHASE_RESET_CONTEXT",
                stepNum, numPhases, " ", " "));

        logger.info(lang.entxt("REST_PHASE_RESET_CONTEXT",
                stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
        resetJobContext();
    }

    /**
     * Final step. It marks the job restored, sets the queue entry to FINISHED, resets the end time
     * and writes finalStage and STOPPED/FINISHED.
     */
    private void finishRestore() {

        updateProgressStatusSuccess();
        logger.info(lang.entxt("REST_F_M1", jobId));
        // Adding flag to indicate that the job was restored.
        this.addJobContext(ContextValues.job_was_restored.name(), "YES");
        // FINISHED is the last queue state; initialize set PREPARING and then IN_PROGRESS.
        updateRestoreQ(TaskState.FINISHED);
        logger.info(lang.entxt("REST_FINISHED", jobId, "[" + uc.getDbName() + "]"));

        resetJobEndTime();
        // SETUP unless openTarget ran, in which case NONCDBTOPDB.
        updateStage(this.finalStage);
        updateMessageAndDetails(lang.txt("REST_FINISHED_MSG"),
                lang.txt("REST_FINISHED", " ", " "));
        updateOperationAndStatus(Operation.STOPPED, Status.FINISHED);
        // run's finally block calls setEndMark again after this.
        this.setEndMark();
    }

    /**
     * Accepts a job whose stage is GRPRESTORE or at or after GRP, or any job whose operation is
     * STOPPED.
     */
    private boolean verifyJobStatus(Job job) {
        boolean stageOK = job.getStage() == Stage.GRPRESTORE ||
                Utilities.getStageOrder(job, Stage.GRP).isSameOrAfter();
        boolean operationOK = job.getOperation() == Operation.STOPPED;
        // Either condition is enough. Example: a job at a stage after GRP that is still EXECUTING
        // passes; a STOPPED job at an earlier stage also passes.
        return stageOK || operationOK;
    }

    /**
     * Returns true when the database ends up closed, including when the shutdown call failed but
     * the status afterwards is CLOSED; false only when it is still up.
     */
    private boolean shutdownThisDB(Database db) {
        try {
            logger.info(lang.entxt("REST_SHUTDOWN", jobId, uc.getDbName()));
            // Skip the shutdown when the RAC database already runs in the target.
            if (uc.getRACInfo().isClusterwareResource() &&
                    getJobContext(RollBackList.RAC_IN_TARGET.name()).isPresent()) {
                return true;
            }
            db.shutDownDatabase();
        } catch (AutoUpgException e) {
            // The status is checked again after a failed shutdown call, so a database that closed
            // anyway counts as success and only a warning is logged.
            DBStatus dbStatus = db.getDbStatus();
            if (dbStatus != DBStatus.CLOSED) {
                logger.error(lang.entxt("REST_SHUTDOWN_IGN_ERR", uc.getDbName(), jobId), e);
                StdUtil.errPrintln(lang.txt("REST_SHUTDOWN_IGN_ERR", uc.getDbName(), jobId));
                return false;
            } else {
                logger.warn(lang.entxt("REST_SHUTDOWN_CON_ERR", uc.getDbName(), jobId), e);
            }
        }
        return true;
    }

    /**
     * Mount succeeds only when the startup command returns 0 and the status read afterwards is
     * MOUNTED.
     */
    private boolean mountDatabase(Database db) {
        logger.info(lang.entxt("REST_STARTUP_MOUNT", jobId, uc.getDbName()));
        // Always uses the before-upgrade pfile, because only the source is mounted here.
        boolean mountOK = db.dbStartupMount(beforeUpgPFile) == 0;
        if (mountOK) {
            mountOK = db.getDbStatus() == DBStatus.MOUNTED;
        }
        return mountOK;
    }

    /**
     * Counts restore points with this job's name through the source connection; only a count of
     * exactly 1 passes.
     */
    private boolean reviewGRPStatus() {
        logger.info(lang.entxt("REST_GRP", jobId, uc.getDbName()));
        ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
        // Escape single quotes so the name stays a string literal
        String safeGrpName = grpName == null ? null : grpName.replace("'", "''");
        // v$restore_point lists the database's restore points; the name is compared exactly.
        String query = "select count(*) from sys.v$restore_point where name ='" + safeGrpName + "';";
        String grpCountStr = sql.simpleQueryNoError(query);
        logger.info(lang.entxt("REST_GRP_QUERY", grpCountStr, jobId, uc.getDbName()));
        int grpCount;
        if (grpCountStr != null) {
            grpCount = Integer.parseInt(grpCountStr);
        } else {
            logger.error(lang.entxt("REST_GRP_ERR", jobId, uc.getDbName()));
            grpCount = 0;
        }
        // A null query result is logged as an error and counted as 0, so the check fails.
        return grpCount == 1;
    }

    /**
     * Rewinds the database through Grp, passing CDB$ROOT as the container for a CDB and null
     * otherwise; failures are logged and turned into false.
     */
    private boolean flashbackDB() {
        Grp grp = new Grp(uc, logger, jobId, true);
        try {
            logger.info(lang.entxt("REST_ACTION", jobId, uc.getDbName()));
            // A CDB is flashed back as a whole from its root container.
            grp.restoreGRP(uc.isCdb() ? "CDB$ROOT" : null);
            return true;
        } catch (AutoUpgException e) {
            logger.error(lang.entxt("REST_ACTION_ERR", jobId, uc.getDbName()), e);
        }
        return false;
    }

    /**
     * Opens the flashed-back source with resetlogs, which is required after a flashback; an
     * SQLException is logged and returns false.
     */
    private boolean openDatabaseResetLogs() {
        String openDBSql = "alter database open resetlogs;";
        try {
            ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
            sql.quickSQL(uc.isCdb() ? "CDB$ROOT" : null, openDBSql);
            logger.info(lang.entxt("REST_OPEN_RESET", jobId, uc.getDbName()));
            return true;
        } catch (SQLException e) {
            logger.error(lang.entxt("REST_OPEN_RESET_ERR", jobId, uc.getDbName()), e);
        }
        return false;
    }

    /**
     * Like mountDatabase: success needs a zero return code from the open command and a status of
     * OPEN afterwards.
     */
    private boolean openDatabase(Database db, String pfile) {
        logger.info(lang.entxt("REST_OPEN", jobId, uc.getDbName()));
        logger.info(lang.entxt("REST_OPEN_START", jobId, uc.getDbName()));
        boolean openOK = db.dbOpenNormal(pfile) == 0;
        if (openOK) {
            openOK = db.getDbStatus() == DBStatus.OPEN;
        }
        if (openOK) {
            logger.info(lang.entxt("REST_OPEN_DONE", jobId, uc.getDbName()));
        }
        return openOK;
    }

    /**
     * Records the state under this job's id, replacing the previous one, and logs each change.
     */
    private void updateRestoreQ(TaskState taskState) {
        logger.info(lang.entxt("REST_Q_UPDATE", jobId, taskState));
        workQueue.put(jobId, taskState);
    }
}
