/*
 * Takes a RAC database off the source home before upgrade. action runs four steps in order: it
 * stops the database cluster-wide with the source home's srvctl, disables it, strips the spfile
 * parameter from the during-upgrade pfile, and restarts the database on the local node. Every step
 * takes its database name, user config and database handle from the DispatcherHelper. Failures in
 * the stop, pfile and restart steps set progress to 0 and throw, while a disable failure is only
 * reported. The public stop and disable methods run single steps against either home.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3102;
import oracle.upgrade.autoupgrade.utils.errors.UPG3103;
import oracle.upgrade.autoupgrade.utils.errors.UPG3104;
import oracle.upgrade.autoupgrade.utils.errors.UPG3113;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class ShutdownDisableStartRAC extends RACWork {

    private final DispatcherHelper dispatcherHelper;

    public ShutdownDisableStartRAC(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
        this.setJobId(dispatcherHelper.getJobId());
    }


    @Override
    public void action() throws AutoUpgException {
        // sourceBin is joined to "srvctl" with no separator added, so it must already end with
        // one. The same srvctl path serves both the stop and the disable step.
        String command = sourceBin + "srvctl";
        stopRac(command);
        disableRac(command);
        // Any exception from the pfile edit, not only AutoUpgException, becomes UPG3104. When that
        // happens, the node restart and the rollback entry are skipped.
        try {
            removeSpfileParameter();
        } catch (Exception e) {
            UPG3104 upg3104 = new UPG3104();
            racProgressHelper.writeStatusError(upg3104, lang.entxt("UPG3104.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3104.CAUSE"));
            throw upg3104;
        }
        startCurrentNode();
        // Reached only when the stop, the pfile edit and the restart did not throw; a failed
        // disable does not block it.
        addJobContext(RollBackList.RAC_STOPPED_SOURCE.name(), "BigB");
    }

    /**
     * Runs only the stop step, with no disable, pfile edit or restart.
     */
    public void stopSourceRac() throws AutoUpgException {
        stopRac(sourceBin + "srvctl");
    }

    public void stopTargetRac() throws AutoUpgException {
        stopRac(targetBin + "srvctl");
    }

    public void disableSourceRac() throws AutoUpgException {
        disableRac(sourceBin + "srvctl");
    }

    private void stopRac(String command) throws AutoUpgException {
        Pattern pattern = Pattern.compile(".*was\\salready\\sstopped.*", Pattern.CASE_INSENSITIVE);

        logger.info(lang.entxt("START"));
        racProgressHelper.updateRACProgress(1, lang.entxt("STOP_RAC"));
        // Example: <sourceBin>srvctl stop database <strDB> <dbName>, which is logged before it
        // runs.
        List<String> commands = new ArrayList<>(Arrays.asList(
                command,
                "stop",
                "database",
                strDB,
                dispatcherHelper.getUc().getDbName()
        ));
        logger.info(lang.entxt("RAC_COMMAND", commands));
        try {
            // The "was already stopped" pattern is handed to process together with the UPG3102
            // factory.
            logger.info(lang.entxt("RAC_COMMAND", process(commands, "", UPG3102::new, pattern)));

            // If the database is still open after the stop command, report an error.
            DBStatus dbStatus = dispatcherHelper.getDb().getDbStatus();
            // A stop command that returned normally still counts as failed if the database then
            // reports OPEN.
            if (dbStatus == DBStatus.OPEN) {
                UPG3113 upg3113 = new UPG3113();
                racProgressHelper.writeStatusError(upg3113, lang.entxt("UPG3113.CAUSE"));
                racProgressHelper.updateRACProgress(0, lang.entxt("UPG3113.CAUSE"));
                throw upg3113;
            }
            logger.info(lang.entxt("STOP"));
        } catch (AutoUpgException e) {
            // UPG3113 is thrown inside this try, so without this check it would be caught here and
            // rewrapped as UPG3102.
            if (e instanceof UPG3113) {
                throw e;
            }
            // Every other failure is recorded with the original exception and then replaced by a
            // fresh UPG3102.
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3102.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3102.CAUSE"));
            throw new UPG3102();
        }
    }

    private void disableRac(String command) {

        Pattern pattern = Pattern.compile(".*is\\salready\\sdisabled.*", Pattern.CASE_INSENSITIVE);
        List<String> commands = new ArrayList<>(Arrays.asList(
                command,
                "disable",
                "database",
                strDB,
                dispatcherHelper.getUc().getDbName()
        ));

        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("DISABLE_RAC"));
            logger.info(lang.entxt("RAC_COMMAND", process(commands, "", UPG3103::new, pattern)));
        } catch (AutoUpgException e) {
            // The failure is recorded with a new UPG3103, but it is not rethrown and progress is
            // not reset to 0, so action goes on to the pfile edit.
            racProgressHelper.writeStatusError(new UPG3103(), lang.entxt("UPG3103.CAUSE"));
        }
    }

    private void startCurrentNode() throws AutoUpgException {
        //starting instance on this node
        try {
            logger.info(lang.entxt("START"));
            logger.info(lang.entxt("RAC_COMMAND", "restart"));
            racProgressHelper.updateRACProgress(1, lang.entxt("RESTART_RAC"));
            // Restarts the database through the helper's database handle at the PREUPGRADE stage.
            // An error is logged, reported with its message and rethrown unchanged.
            dispatcherHelper.getDb().restartDB(Stage.PREUPGRADE);
            logger.info(lang.entxt("STOP"));
        } catch (AutoUpgException exc) {
            logger.error(lang.entxt("RAC_COMMAND_ERROR", exc.getMessage()), exc);
            racProgressHelper.writeStatusError(exc, lang.entxt("RAC_COMMAND_ERROR", exc.getMessage()));
            racProgressHelper.updateRACProgress(0, lang.entxt("RAC_COMMAND_ERROR"));
            throw exc;
        }
    }

    /**
     * Removes the spfile parameter from the during-upgrade pfile, so the instance
     * is not started from the spfile.
     */
    private void removeSpfileParameter() throws Exception {
        logger.info(lang.entxt("REMOVE_SPFILE"));
        racProgressHelper.updateRACProgress(1, lang.entxt("REMOVE_SPFILE"));
        // The pfile path comes from the user config, and the manager is built without an instance
        // name before the spfile entry is removed.
        File duringUpgradePfile = new File(PFileLocation.getDuringPFileLocation(dispatcherHelper.getUc()));
        PFileManager pfm = PFileManager.newInstanceWithoutInstanceName(duringUpgradePfile, logger);
        pfm.removeParameter("spfile");
    }
}
