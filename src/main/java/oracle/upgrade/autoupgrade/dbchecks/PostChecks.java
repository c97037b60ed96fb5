/*
 * Runs the post-upgrade checks for one job and records their outcome. The constructor builds a
 * post-stage ChecksToolBox and hands it a PFileActions for this config. executeChecks sets up the
 * inspector, runs the checks and writes reports, and turns any errors into a failed status.
 * stopNow sets a flag that executeChecks polls at two points, and it also stops the toolbox.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.SteadyDataInitException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1303;
import oracle.upgrade.autoupgrade.utils.errors.UPG1308;
import oracle.upgrade.autoupgrade.utils.errors.UPG1316;
import oracle.upgrade.autoupgrade.utils.errors.UPG1318;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This class is responsible for executing the post-upgrade checks
 */
class PostChecks extends BackBone implements Checkable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ChecksToolBox checksToolBox;

    private boolean interruptedExternally = false;

    /**
     * Initializes the PostChecks object
     * @param uc          The upgrade configuration
     * @param logger      The logger
     * @param jobId       The job id
     */
    PostChecks(UpgradeConfig uc, UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        // Only the toolbox keeps this PFileActions; this class holds no reference to it.
        PFileActions pFileActions = new PFileActions(uc, logger);
        this.checksToolBox = ChecksToolBox.createPostInstance(jobId, uc, logger, pFileActions);
    }

    /**
     * Method which starts the PostChecks process
     */
    @Override
    public void executeChecks() throws AutoUpgException {
        try {
            DBUpgradeInspector dbUpgradeInspector = checksToolBox.initialSetup();
            // The stop flag is polled only after setup and after the checks run, so a request made
            // mid-step is seen here. What checksToolBox.stopNow does on its own is separate.
            if (interruptedExternally) {
                throw new JobAbortRequest();
            }
            logger.info(lang.entxt("EXECUTING_COMMANDS", lang.entxt("DBCHK_POSTUPGRADE")));
            // Inspector logs go to the POSTCHECKS stage directory.
            dbUpgradeInspector.setLogsBase(checksToolBox.getStageDirectory(Stage.POSTCHECKS));
            checksToolBox.setModuleLoc(lang.txt("DBCHK_POSTUPGRADE"));
            checksToolBox.startWork();
            if (interruptedExternally) {
                throw new JobAbortRequest();
            }
            logger.info(lang.entxt("FINISHED_CHECKS", uc.getSID()));
            checksToolBox.generateReports(ReportAssistant.newPostChecksAssistant(dbUpgradeInspector.getSteadyData(),
                checksToolBox.getCheckList(),
                uc,
                logger));

            checksToolBox.scanResultsAndPrintExceptions();

            // Checks that finished with errors become UPG1316, which the first catch marks failed
            // and rethrows.
            if (checksToolBox.isExecutionWithErrors()) {
                throw new UPG1316();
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
            throw new UPG1308(e);
        } finally {
            // Runs on every path, including rethrows, so the check status is set from whatever
            // exec status and message were recorded above.
            checksToolBox.setCheckStatus();
        }
    }

    @Override
    public ChecksToolBox getChecksToolBox() {
        return checksToolBox;
    }

    /**
     * This method is responsible for stopping this execution
     */
    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        this.interruptedExternally = true;
        checksToolBox.stopNow();
        logger.info(lang.entxt("END"));
    }
}
