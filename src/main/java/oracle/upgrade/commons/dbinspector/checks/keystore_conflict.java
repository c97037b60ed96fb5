/*
 * For in-place upgrades of databases that use TDE, reports an error when the target wallet
 * location differs from the source's and already holds wallet files. The target's sqlnet.ora is
 * copied into the job's temp directory. Wallet then merges the source settings with a target
 * environment whose TNS admin directory points at that copy. Both wallet locations are resolved
 * from these environments and compared. The copy is deleted before the work starts and again in a
 * finally block, so each run begins without a leftover file.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.WalletFile;
import oracle.upgrade.autoupgrade.utils.wallet.KeyStoreUtils;
import oracle.upgrade.autoupgrade.utils.wallet.Wallet;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;

@CheckInfo(contact = "asmith", fixable = false, lastModified = "03/24/21")
public class keystore_conflict extends Check {

    public keystore_conflict(ChecksEngine engine) {
        super(engine);
        PDBCompatible         = true;
        fixable               = false;
        minIncVersion         = Constants.NONE;
        maxExcVersion         = Constants.NONE;
        stage                 = Stage.PRECHECKS;
        // Severity is fixed at ERROR, no fixup is offered, and the run scope is AUTOUPGRADE.
        severity              = Check.Severity.ERROR;
        runScope              = Check.RunScope.AUTOUPGRADE;
    }

    /**
     * SUCCESS is returned early when the upgrade is not in place, when TDE is not in use, or when
     * the keystore status is excluded below; otherwise a conflict yields the target wallet
     * directory and the report version joined by '#'.
     */
    @Override
    public Action checkCode(String oh, String conName) throws
            SQLException, IOException, AutoUpgException, UpgException {
        
        //if not inPlace upgrade then no checking needed
        if(!uc.getWorkOption().isInPlaceUpgrade()) return Action.newJavaResult("SUCCESS");
        
        
        //if TDE not used then no checking needed
        if (!engine.isTdeInUse(conName)) return Action.newJavaResult("SUCCESS");
        //if keystore not used then no checking needed
            
            
        KeyStoreUtils.KeyStoreDetails details = KeyStoreUtils.getKeyStoreDetails(uc, sql, logger);
        KeyStoreUtils.KeyStoreStatus status = details.getStatus();
        
        
        // Statuses that no_keystore_files counts as failures, and UNSUPPORTED_TYPE, pass here, so
        // only other statuses reach the wallet comparison.
        if (no_keystore_files.statusFailure(status) ||
                status == KeyStoreUtils.KeyStoreStatus.UNSUPPORTED_TYPE)
            return Action.newJavaResult("SUCCESS");
                
        Path targetSqlnet = Paths.get(uc.getTargetTnsAdminDir(), NetworkFile.SQLNET.val());
        //Work on a copy of the target sqlnet.ora in the temp directory
        Path tmpSqlnetDir = uc.path(Directories.TEMP_DIR);
        Path tmpSqlnet = tmpSqlnetDir.resolve(NetworkFile.SQLNET.val());
	//Making sure that the sqlnet.ora file in tmp folder does not exist.
        Files.deleteIfExists(tmpSqlnet);
        // Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException when the
        // destination exists, which is why any leftover copy is deleted just above.
        try {
        	// If the target has no sqlnet.ora, nothing is copied and the merge starts with no
        	// sqlnet.ora in the temp directory.
        	if (Files.exists(targetSqlnet)) {
        		Files.copy(targetSqlnet, tmpSqlnet);
        	}
        	ExecutionEnv sourceEnv = ExecutionEnv.getSourceEnv(uc);
        	// The target environment takes the temp directory as its TNS admin location, so it
        	// reads the copy rather than the target's own network directory.
        	ExecutionEnv targetEnv = new ExecutionEnv.ExecutionEnvBuilder(uc, ExecutionEnv.SelectDB.TARGET).tnsAdmin(tmpSqlnetDir.toString()).build();

        	Wallet wallet = new Wallet(uc, logger, getJob().getJobId(), sourceEnv, targetEnv);
        	// The merge runs before either location is read, so the target lookup below happens
        	// after the merge.
        	wallet.mergeSourceSqlnetWithTarget();

        	String sourceDir = wallet.getWalletLocation(sourceEnv);
        	String targetDir = wallet.getWalletLocation(targetEnv);



        	// Either the EWALLET or the CWALLET file in the target directory is enough to count as
        	// existing target wallet files.
        	boolean targetFilesExist = Files.exists(WalletFile.EWALLET.getFileName(targetDir)) || Files.exists(WalletFile.CWALLET.getFileName(targetDir));
        	logger.debug("[" + sourceDir + "]");
        	logger.debug("[" + targetDir + "]");
        	logger.debug("[" + targetFilesExist + "]");
        	// The whole temp sqlnet.ora is logged only in debug mode.
        	if (Settings.getInstance().isDebug()) {
        		logger.debug(Utilities.readFile(tmpSqlnet.toString()));
        	}

        	// Example: source wallet in dirA and target in dirB, with an ewallet file in dirB,
        	// gives "dirB#<report version>"; equal directories, or no wallet files in the target,
        	// pass.
        	if (!sourceDir.equals(targetDir) && targetFilesExist) {
        		return Action.newJavaResult(targetDir + "#"
        				+ engine.val("C_ORACLE_VERSION_REPORT"));

        	}
        }finally {
        	// Runs even when a lookup throws, so no temp sqlnet.ora is left behind for the next
        	// run.
        	Files.deleteIfExists(tmpSqlnet);
        }
        return Action.newJavaResult("SUCCESS");
    }
}
