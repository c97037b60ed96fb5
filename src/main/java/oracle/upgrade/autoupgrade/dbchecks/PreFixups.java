/*
 * Runs the pre-upgrade fixup stage on the source database and reuses the ChecksToolBox from the
 * check stage. It adjusts job_queue_processes for the fixup run and restores it afterwards. It
 * then re-runs the checks named in the fixups list to see what remains, and reports the outcome.
 * It also creates invalid-object tables for the root or SID and, on a CDB, for each PDB. The
 * finally block always sets the fixup status, tries to write reports and the progress file, and on
 * a CDB reopens the PDBs in a mode chosen by the deploy mode.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.SteadyDataInitException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1301;
import oracle.upgrade.autoupgrade.utils.errors.UPG1312;
import oracle.upgrade.autoupgrade.utils.errors.UPG1316;
import oracle.upgrade.autoupgrade.utils.errors.UPG1318;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;
import oracle.upgrade.commons.sql.ExecuteSql;

class PreFixups extends BackBone implements Fixable, Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final String checklistLocation;
    private final ChecksToolBox checksToolBox;
    private final FixesToolBox fixupsToolBox;
    /**
     * Bound to the source database; updateJQP sends its ALTER SYSTEM statement through it.
     */
    private final ExecuteSql sql;
    private boolean interruptedExternally = false;

    PreFixups(UpgradeConfig uc, UpgLogger logger, String checklist, int jobId,
              ChecksToolBox toolBox) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.checklistLocation = checklist;
        // Shared with the check stage; getCurrentJQP reads parameters from this toolbox's
        // dbUpgradeInspector.
        this.checksToolBox = toolBox;
        fixupsToolBox = FixesToolBox.createPreInstance(jobId, uc, logger);
        sql = ExecuteSql.execFromSource(logger, uc);
    }

    @Override
    public void executeFixups() throws AutoUpgException {
        try {
            Database database = Database.useSource(logger, uc, Stage.PREFIXUPS.name());
            checksToolBox.setStage(Stage.PREFIXUPS);
            DBUpgradeInspector inspector = checksToolBox.initializeDBUI();

            // set the job_queue_processes
            int currentJobQueueProcesses = getCurrentJQP();
            // Example: with job_queue_processes at 4 on a host with 16 threads, the new value is 8
            // and the fixups run with 8.
            int newJQPValue = calculateJQP(currentJobQueueProcesses);
            // The restore sits in finally so the original value comes back even when the fixups
            // throw. Its arguments are swapped, so nothing is sent when the two values are equal.
            try {
                updateJQP(newJQPValue, currentJobQueueProcesses);
                // run the fixups
                fixupsToolBox.executeFixups(
                        uc.path(Directories.PREFIXUPS_DIR.name()),
                        checklistLocation,
                        checksToolBox);
            } finally { // restore the initial value
                updateJQP(currentJobQueueProcesses, newJQPValue);
            }

            // A stop is honoured only after the fixups and the restore; JobAbortRequest goes to
            // its own catch, which logs it and rethrows it.
            if (interruptedExternally)
                throw new JobAbortRequest();

            inspector.setLogsBase(uc.path(Directories.PREFIXUPS_DIR.name()));
            fixupsToolBox.setModuleLoc(lang.txt("DBFIX_PREUPGRADE"));

            // check again - this time to check the state
            DBUpgradeInspector recheckInspector =
                    checksToolBox.initializeDBUI(true);
            // A second inspector re-runs only the checks in the fixups list; its results drive the
            // reports and the evaluation of what is still not fixed.
            Map<String, List<CheckResult>> fixupsListAfterFixes =
                    recheckInspector.executeChecks(
                            fixupsToolBox.getFixupsList(), Stage.PREFIXUPS);
            fixupsToolBox.generateReports(fixupsListAfterFixes);
            fixupsToolBox.evaluateNonFixables(fixupsListAfterFixes, checksToolBox);

            // create the invalid objects tables
            database.createInvalidObjectTable(
                    uc.isCdb() ? "CDB$ROOT" : uc.getSID(),
                    Stage.PREFIXUPS);

            // The root table is created above under CDB$ROOT; each PDB returned for this stage
            // gets its own table.
            if (uc.isCdb()) {
                for (String container : uc.getPdbNamesList(Stage.PREFIXUPS))
                    database.createInvalidObjectTable(container, Stage.PREFIXUPS);
            }
        } catch (JobAbortRequest jar) {
            // Interruption is recorded with its own message and rethrown after the finally block
            // runs.
            fixupsToolBox.setExecStatus(1);
            fixupsToolBox.setMsgLoc(lang.txt("INTERRUPTED_FIXUPS", uc.getSID()));
            logger.error(lang.entxt("INTERRUPTED_FIXUPS", uc.getSID()), jar,
                    lang.txt("INTERRUPTED_FIXUPS", uc.getSID()));
            throw jar;
        } catch (SteadyDataInitException | UPG1312 | UPG1316 | UPG1318 e) {
            fixupsToolBox.setExecStatus(1);
            fixupsToolBox.setMsgLoc(e.getMessage());
            throw e;
        } catch (AutoUpgException ex) {
            // Other AutoUpgExceptions are recorded with a not-completed note and swallowed; the
            // return still runs the finally block.
            fixupsToolBox.setExecStatus(1);
            fixupsToolBox.setMsgLoc(ex.getMessage() + " " + lang.txt
                    ("FIXUPS_NOT_COMPLETED", uc.getSID()));
            return;

        } catch (Exception e) {
            // Anything else is logged and wrapped in UPG1301, including a NumberFormatException
            // from getCurrentJQP.
            fixupsToolBox.setExecStatus(1);
            logger.error(lang.entxt("FIXUPS_NOT_COMPLETED", uc.getSID()), e,
                    lang.txt("FIXUPS_NOT_COMPLETED", uc.getSID()));
            throw new UPG1301(e);
        } finally {
            fixupsToolBox.setFixupStatus();
            try {
                // Report failures only produce a warning, so they cannot replace an exception
                // already in flight or turn a success into a failure.
                fixupsToolBox.generateReports();
            } catch (AutoUpgException r) {
                logger.warnBoth(r, "REPORTING_FAILED", uc.getSID(), r.getMessage());
            }
            writeProgressJsonFile();
            // In FIXUPS deploy mode the PDBs are opened in their final mode; in any other mode
            // they are opened read-write.
            if (uc.isCdb()) {
                if (Settings.getInstance().getDepMode() == DeployMode.FIXUPS)
                    DBUtils.openPDBsInFinalMode(uc, Stage.PREFIXUPS, logger);
                else
                    DBUtils.openPDBsInRWMode(uc, Stage.PREFIXUPS, logger);
            }
        }
    }

    /**
     * Values above 8 are kept, and 0 is kept with a serial warning. Otherwise the result is twice
     * the thread count when there are fewer than 4 threads, else 8. Examples: 20 stays 20; 4 with
     * 2 threads gives 4; 8 with 1 thread gives 2, which lowers the value.
     */
    private int calculateJQP(int currentJobQueueProcesses) {
        logger.info(lang.entxt("START"));
        if (currentJobQueueProcesses > 8) {
            return currentJobQueueProcesses;
        }
        if (currentJobQueueProcesses == 0) {
            logger.warn(lang.entxt("SERIAL_UTLPRP"), lang.txt
                    ("SERIAL_UTLPRP"));
            return currentJobQueueProcesses;
        }
        if (uc.getCpu().getTotalThreads() < 4) {
            return uc.getCpu().getTotalThreads() * 2;

        } else {
            return 8;
        }
    }

    /**
     * Does nothing when the two values match. Otherwise it sets the parameter with scope=memory,
     * which changes only the running instance, and logs the returned lines. The statement is
     * always sent to container CDB$ROOT.
     */
    private void updateJQP(int newJobQueueProcesses, int
            oldJobQueueProcesses) throws SQLException {
        logger.info(lang.entxt("START"));
        if (newJobQueueProcesses == oldJobQueueProcesses) {
            return;
        }
        String jqp = "alter system set job_queue_processes=" +
                newJobQueueProcesses + " scope=memory;";
        logger.info(String.join(System.lineSeparator(),
                sql.quickSQL("CDB$ROOT", jqp)));
    }

    /**
     * Reads the parameter from steady data for CDB$ROOT on a CDB, or for the SID otherwise. A null
     * value logs a warning and returns 0, which calculateJQP keeps, so no change is made. Single
     * quotes are stripped before parsing, so '40' gives 40; a non-numeric value throws
     * NumberFormatException.
     */
    private int getCurrentJQP() {
        logger.info(lang.entxt("START"));
        String containerName = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
        String currentJobQueueProcesses =
                checksToolBox.dbUpgradeInspector
                        .getSteadyData()
                        .getMyParameters(containerName)
                        .get("job_queue_processes")
                        .getValue();
        logger.info("job_queue_processes=" + currentJobQueueProcesses);
        if (currentJobQueueProcesses == null) {
            logger.warn(lang.entxt("PF_M1"));
            return 0;
        }
        return Integer.parseInt(currentJobQueueProcesses.replace("'",
                ""));
    }

    /**
     * Sets the flag and forwards the stop to both toolboxes so that running checks and fixups can
     * end.
     */
    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        interruptedExternally = true;
        checksToolBox.stopNow();
        fixupsToolBox.stopNow();
        logger.info(lang.entxt("END"));
    }
}
