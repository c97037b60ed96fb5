/*
 * Brings a RAC database up under the target home after upgrade. action uses the target home's
 * srvctl in a fixed order: shut down the local instance over SQL, register the target home with
 * srvctl upgrade, enable the database, start it cluster-wide, then open the PDBs of a CDB. The
 * upgrade and start steps each add a rollback entry to the job context once they succeed. The
 * shutdown, upgrade and start steps stop the sequence by throwing on failure, while enable and
 * PDB-open failures are only reported.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3105;
import oracle.upgrade.autoupgrade.utils.errors.UPG3106;
import oracle.upgrade.autoupgrade.utils.errors.UPG3108;
import oracle.upgrade.autoupgrade.utils.errors.UPG3109;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

public class StartupRACTarget extends RACWork {

    private final DispatcherHelper dispatcherHelper;

    public StartupRACTarget(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
        this.setJobId(dispatcherHelper.getJobId());
    }

    @Override
    public void action() throws AutoUpgException {
        String command = targetBin + "srvctl";
        stopCurrentNode();
        upgradeRac(command);
        enableRAC(command);
        startRac(command);
        startPDBs();
    }

    private void startRac(String command) throws AutoUpgException {
        // The "is already running" pattern is handed to process together with the UPG3105 factory.
        Pattern pattern = Pattern.compile(".*is\\salready\\srunning.*", Pattern.CASE_INSENSITIVE);
        List<String> commands = new ArrayList<>(Arrays.asList(
                command,
                "start",
                "database",
                strDB,
                dispatcherHelper.getUc().getDbName()
        ));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("START_RAC"));
            process(commands, "", UPG3105::new, pattern);
            // Added only after the start command returns without error; records RAC_IN_TARGET with
            // an empty value.
            addJobContext(RollBackList.RAC_IN_TARGET.name(), "");
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3105.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3105.CAUSE"));
            // The original exception is rethrown unchanged after the status and progress updates.
            throw e;
        }
    }

    private void upgradeRac(String command) throws AutoUpgException {
        Pattern pattern = Pattern.compile(".*has\\salready\\sbeen\\supgraded.*", Pattern.CASE_INSENSITIVE);
        // Example: <targetBin>srvctl upgrade database <strDB> <dbName> -oraclehome <targetHome>,
        // which points the registration at the user config's target home.
        List<String> commands = new ArrayList<>(Arrays.asList(
                command,
                "upgrade",
                "database",
                strDB,
                dispatcherHelper.getUc().getDbName(),
                "-oraclehome",
                dispatcherHelper.getUc().getTargetHome()
        ));
        logger.info(lang.entxt("RAC_COMMAND", commands));
        try {
            racProgressHelper.updateRACProgress(1, lang.entxt("UPGRADE_RAC"));
            process(commands, "", UPG3106::new, pattern);
            // Reached only if the upgrade command returned normally; records RAC_META_UPGRADE in
            // the job context.
            addJobContext(RollBackList.RAC_META_UPGRADE.name(), "YEAH!");
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3106.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3106.CAUSE"));
            throw e;
        }
    }

    private void enableRAC(String command) throws AutoUpgException {
        Pattern pattern = Pattern.compile(".*is\\salready\\senabled.*", Pattern.CASE_INSENSITIVE);
        List<String> commands = new ArrayList<>(Arrays.asList(
                command,
                "enable",
                "database",
                strDB,
                dispatcherHelper.getUc().getDbName()
        ));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("ENABLE_RAC"));
            process(commands, "", UPG3108::new, pattern);
        } catch (AutoUpgException e) {
            // Enable failures are reported and progress is set to 0, but nothing is thrown, so
            // startRac still runs.
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3108.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3108.CAUSE"));
        }
    }

    private void stopCurrentNode() throws AutoUpgException {
        //only shut down the current instance when the spfile is not a file system path (e.g. an ASM path)
        if (dispatcherHelper.getUc().getRACInfo().getLocalNode(dispatcherHelper.getUc()).getSpfile().startsWith("/")) {
            return;
        }
        try {
            logger.info(lang.entxt("RAC_COMMAND", "shutdown immediate"));
            racProgressHelper.updateRACProgress(1, lang.entxt("SHUTDOWN_RAC"));
            ExecuteSql.execFromTarget(logger, dispatcherHelper.getUc()).simpleQuery("shutdown immediate");
        } catch (SQLException e) {
            // A SQLException from the shutdown is logged and reported, then replaced by UPG3109
            // carrying the localized message.
            logger.error(lang.entxt("RAC_COMMAND", "shutdown failed", e));
            racProgressHelper.writeStatusError(e, lang.entxt("COULD_NOT_SHUTDOWN_RAC_INSTANCE", e.getMessage()));
            racProgressHelper.updateRACProgress(0, lang.entxt("COULD_NOT_SHUTDOWN_RAC_INSTANCE", e.getMessage()));
            throw new UPG3109(lang.entxt("COULD_NOT_SHUTDOWN_RAC_INSTANCE", e.getMessage()));
        }
    }


    private void startPDBs() throws AutoUpgException {
        // A non-CDB has no PDBs to open, so this step ends here.
        if (!dispatcherHelper.getUc().isCdb()) {
            return;
        }
        logger.info(lang.entxt("START_RAC_PDB"));
        racProgressHelper.updateRACProgress(1, lang.entxt("START_RAC_PDB"));
        // Opens the PDBs listed in the user config on the target database at the POSTUPGRADE
        // stage, asking for OPEN status with logins allowed. A nonzero return counts as failure.
        int stat = Database.useTarget(logger, upgradeConfig, Stage.POSTUPGRADE.name()).openAllPDBsInUC(DBStatus.OPEN, DBLoginStatus.ALLOWED);
        // A failure is only written as a status error and is not thrown, so action returns
        // normally either way.
        if (stat != 0) {
            logger.error(lang.entxt("RAC_COMMAND", "start of PDBs failed"));
            racProgressHelper.writeStatusError(new AutoUpgException("start of PDBs failed"), lang.entxt("START_RAC_PDB"));
        } else {
            logger.info(lang.entxt("RAC_COMMAND", "PDBs started"));
            racProgressHelper.writeStatusSuccess(lang.entxt("RAC_COMMAND", "PDBs started"));
        }
    }
}
