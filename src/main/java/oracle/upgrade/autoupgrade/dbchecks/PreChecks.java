/*
 * Runs the pre-upgrade check stage for one job and turns its findings into a pass or a failure.
 * The constructor builds the PFileActions and hands it to the ChecksToolBox, so both act on the
 * same object. executeChecks calls initialSetup, updates the parameter files, runs startWork,
 * writes reports and scans the results before it judges blockers. stopNow sets a flag that
 * executeChecks tests at two points, and it also forwards the stop to the toolbox. Failures are
 * recorded as exec status 1 plus a message on the toolbox, and setCheckStatus runs on every exit.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.IOException;
import java.util.List;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.SteadyDataInitException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1303;
import oracle.upgrade.autoupgrade.utils.errors.UPG1306;
import oracle.upgrade.autoupgrade.utils.errors.UPG1316;
import oracle.upgrade.autoupgrade.utils.errors.UPG1318;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

class PreChecks extends BackBone implements Checkable, Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final PFileActions pFileActions;
    private final ChecksToolBox checksToolBox;
    /**
     * Set only by stopNow and never cleared in this class; executeChecks tests it after setup and
     * again after the checks have run.
     */
    private boolean interruptedExternally = false;

    PreChecks(UpgradeConfig uc, UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        pFileActions = new PFileActions(uc, logger);
        checksToolBox = ChecksToolBox.createPreInstance(jobId, uc, logger, pFileActions);
    }

    @Override
    public void executeChecks() throws AutoUpgException, JobAbortRequest {
        try {
            DBUpgradeInspector dbUpgradeInspector = checksToolBox.initialSetup();
            // Abort before any parameter file is touched if a stop arrived during setup.
            if (interruptedExternally)
                throw new JobAbortRequest();
            // An IOException from the parameter file updates is not an AutoUpgException, so it
            // reaches the last catch and becomes UPG1306.
            preUpgradeOnlyPfileActions();
            logger.info(lang.entxt("EXECUTING_CHECKS", uc.getSID()));
            dbUpgradeInspector.setLogsBase(checksToolBox.getStageDirectory(Stage.PRECHECKS));
            checksToolBox.setModuleLoc(lang.txt("DBCHK_PREUPGRADE"));
            logger.info(lang.entxt("EXECUTING_COMMANDS", lang.entxt("DBCHK_PREUPGRADE")));
            checksToolBox.startWork();
            // Second stop test: an interrupted run produces no reports and no blocker evaluation.
            if (interruptedExternally)
                throw new JobAbortRequest();
            logger.info(lang.entxt("FINISHED_CHECKS", uc.getSID()));
            checksToolBox.generateReports(ReportAssistant
                    .newPreChecksAssistant(
                            dbUpgradeInspector.getSteadyData(),
                            checksToolBox.getCheckList(),
                            uc,
                            logger));
            checksToolBox.scanResultsAndPrintExceptions();
            // UPG1316 is listed in the first catch, so it is recorded and rethrown rather than
            // swallowed.
            if (checksToolBox.isExecutionWithErrors()) {
                throw new UPG1316();
            }
            List<String> nonFixables = checksToolBox.getPreCheckBlockers(checksToolBox.getCheckList());
            if (nonFixables.size() > 0) {
                String nonFixableString = String.join(Constants.NEW_LINE, nonFixables);
                // Blockers fail the job only in DEPLOY mode. ANALYZE only warns, and any other
                // mode takes no action here.
                switch (Settings.getInstance().getDepMode()) {
                    case ANALYZE:
                        logger.warn(lang.entxt("FIXUPS_NON_FIXABLE", nonFixableString),
                                lang.txt("FIXUPS_NON_FIXABLE", nonFixableString));
                        break;
                    case DEPLOY:
                        UPG1303 upg1303 = new UPG1303();
                        checksToolBox.setExecStatus(1);
                        checksToolBox.setMsgLoc(upg1303.getError());
                        logger.error(lang.entxt("FIXUPS_NON_FIXABLE", nonFixableString),
                                lang.txt("FIXUPS_NON_FIXABLE", nonFixableString));
                        throw upg1303;
                }
            }
        } catch (SteadyDataInitException | JobAbortRequest | UPG1303 | UPG1316 | UPG1318 e) {
            checksToolBox.setExecStatus(1);
            checksToolBox.setMsgLoc(e.getMessage());
            throw e;
        } catch (AutoUpgException e) {
            checksToolBox.setExecStatus(1);
            checksToolBox.setMsgLoc(e.getMessage());
        } catch (Exception e) {
            checksToolBox.setExecStatus(1);
            logger.error(lang.entxt("EXCEPTION_ERROR"), e, lang.txt("EXCEPTION_ERROR"));
            throw new UPG1306(e);
        }finally {
            // Runs on every exit, after any exec status and message above have been set.
            checksToolBox.setCheckStatus();
        }
    }

    @Override
    public ChecksToolBox getChecksToolBox() {
        return checksToolBox;
    }

    private void preUpgradeOnlyPfileActions() throws IOException {
        pFileActions.updatePFiles();
        pFileActions.customPFiles();
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        interruptedExternally = true;
        checksToolBox.stopNow();
        logger.info(lang.entxt("END"));
    }
}
