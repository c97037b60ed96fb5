package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.util.function.BiPredicate;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ImportTDEKeys extends AbstractNonCDBToPDB {

    private final String targetPdbName;

    /**
     * Creates a wrapper instance that represents the action handling
     * the TDE keys of the plugged PDB.
     *
     * @param nonCDBToPDBProperties with the dependencies for performing the action on
     *                              the TDE keys of the plugged PDB.
     */
    public ImportTDEKeys(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
    }

    /**
     * When the TDE key import is to be skipped and the only pending plug-in
     * violation is caused by the wallet key, records in the job context that
     * the TDE key import is skipped and logs a warning.
     */
    @Override
    public void action() throws AutoUpgException {

        this.updateMessageAndDetails(this.lang.txt("IMPORT_TDE_KEYS_MSG"),
                this.lang.txt("IMPORT_TDE_KEYS", this.targetPdbName));

        this.upgLogger.info(this.lang.entxt("IMPORT_TDE_KEYS", targetPdbName));

        if (!this.upgcfg.isSkipTdeKeyImport()) {
            return;
        }

        final BiPredicate<PluginViolation, UpgradeConfig> pendingViolation
                = (v, uc) -> (v.getStatus() == PluginViolation.Status.PENDING);

        final BiPredicate<PluginViolation, UpgradeConfig> pendingWalletKeyViolation
                = (v, uc) -> (v.hasCause(PluginViolation.PluginCause.WALLET_KEY)
                && v.getStatus() == PluginViolation.Status.PENDING);

        if (this.queryResultCount(pendingViolation) == 1
                && this.queryResultCount(pendingWalletKeyViolation) == 1) {
            this.addJobContext(ContextValues.skip_tde_key_import, "");
            this.upgLogger.warnBoth("SKIP_IMPORT_TDE_KEYS", this.targetPdbName);
        }

        this.updateDetails(this.lang.txt("END_IMPORT_TDE_KEYS", this.targetPdbName));
        this.upgLogger.info(this.lang.entxt("END_IMPORT_TDE_KEYS", targetPdbName));

    }

}
