/*
 * Runs the post-upgrade fixups for one job, then re-checks the database to see what they left
 * unresolved. It shares a ChecksToolBox passed in by the caller and owns a FixesToolBox.
 * executeFixups moves the shared toolbox to the POSTFIXUPS stage, runs the fixups and re-runs the
 * fixup checks through an inspector. It then reports the results. stopNow sets a flag that is
 * polled once, and it stops both toolboxes.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.SteadyDataInitException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1301;
import oracle.upgrade.autoupgrade.utils.errors.UPG1312;
import oracle.upgrade.autoupgrade.utils.errors.UPG1316;
import oracle.upgrade.autoupgrade.utils.errors.UPG1318;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * This class is responsible for executing the post-upgrade fixups
 */

class PostFixups extends BackBone implements Fixable, Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * Location of the check list handed to the fixups toolbox when the fixups run.
     */
    private final String checklistLocation;

    private final ChecksToolBox checksToolBox;
    private final FixesToolBox fixupsToolBox;
    private boolean interruptedExternally = false;

    PostFixups(UpgradeConfig uc, UpgLogger logger, String checklistLocation, int jobId, ChecksToolBox checksToolBox) {

        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.checklistLocation = checklistLocation;
        // Shared with the caller, so the stage change and stopNow here also act on the caller's
        // toolbox.
        this.checksToolBox = checksToolBox;
        this.fixupsToolBox = FixesToolBox.createPostInstance(jobId, uc, logger);
    }

    @Override
    public void executeFixups() throws AutoUpgException {
        try {

            // The shared toolbox is switched to POSTFIXUPS before any fixup runs.
            checksToolBox.setStage(Stage.POSTFIXUPS);
            this.fixupsToolBox.executeFixups(uc.path(Directories.POSTFIXUPS_DIR.name()), checklistLocation, checksToolBox);

            // The inspector is set up after the fixups have run, so its checks over the fixups
            // list show what still fails after fixing.
            DBUpgradeInspector dbUpgradeInspector = this.checksToolBox.initializeDBUI(true);
            if (interruptedExternally) {
                throw new JobAbortRequest();
            }
            dbUpgradeInspector.setLogsBase(uc.path(Directories.POSTFIXUPS_DIR.name()));
            this.fixupsToolBox.setModuleLoc(lang.txt("DBFIX_POSTUPGRADE"));
            Map<String, List<CheckResult>> fixupsListAfterFixes =
                dbUpgradeInspector.executeChecks(
                    fixupsToolBox.getFixupsList(),
                    Stage.POSTFIXUPS);

            fixupsToolBox.generateReports(fixupsListAfterFixes);
            // The post-fix results feed both the report and the evaluation of non-fixable
            // findings.
            this.fixupsToolBox.evaluateNonFixables(fixupsListAfterFixes, checksToolBox);

        } catch (JobAbortRequest jar) {
            this.fixupsToolBox.setExecStatus(1);
            this.fixupsToolBox.setMsgLoc(lang.txt("INTERRUPTED_FIXUPS", uc.getSID()));
            logger.error(lang.entxt("INTERRUPTED_FIXUPS", uc.getSID()),
                jar,
                lang.txt("INTERRUPTED_FIXUPS", uc.getSID()));
            throw jar;
        } catch (SteadyDataInitException | UPG1312 | UPG1316 | UPG1318 e) {
            this.fixupsToolBox.setExecStatus(1);
            this.fixupsToolBox.setMsgLoc(e.getMessage());
            throw e;
        } catch (AutoUpgException ex) {
            this.fixupsToolBox.setExecStatus(1);
            this.fixupsToolBox.setMsgLoc(ex.getMessage() + " " + lang.txt("FIXUPS_NOT_COMPLETED", uc.getSID()));
        } catch (Exception e) {
            // Unexpected exceptions are logged and wrapped in UPG1301.
            this.fixupsToolBox.setExecStatus(1);
            logger.error(lang.entxt("FIXUPS_NOT_COMPLETED", uc.getSID()), e, lang.txt("FIXUPS_NOT_COMPLETED", uc.getSID()));
            throw new UPG1301(e);
        } finally {
            // Runs on every path. A reporting failure is only warned about, so it never replaces
            // an exception already propagating. On success, reports are generated twice: once from
            // the result map, then again here.
            this.fixupsToolBox.setFixupStatus();
            try {
                this.fixupsToolBox.generateReports();
            } catch (AutoUpgException r) {
                logger.warnBoth(r, "REPORTING_FAILED", uc.getSID(), r.getMessage());
            }
        }
    }

    /**
     * This method is responsible for stopping this execution
     */
    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        // The flag only affects executeFixups at its single poll point; both toolboxes are told to
        // stop directly.
        this.interruptedExternally = true;
        checksToolBox.stopNow();
        this.fixupsToolBox.stopNow();
        logger.info(lang.entxt("END"));
    }
}
