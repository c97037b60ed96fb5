/*
 * Fails an in-place upgrade when TDE is in use in the container and the keystore status reports no
 * files or a missing P12 file. On failure the result string holds the TNS admin location and the
 * keystore directory joined by '#', not SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.autoupgrade.utils.wallet.KeyStoreUtils;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Check that the TDE keystore files are present for an in-place upgrade
 *
 */
@CheckInfo(contact = "devone", fixable = false, lastModified = "03/01/21")
public class no_keystore_files extends Check {

    public no_keystore_files(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = RunScope.AUTOUPGRADE;
    }

    /**
     * Checks if TDE keystore files are available
     */
    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        // Upgrades that are not in place return SUCCESS before any keystore lookup.
        if (!uc.getWorkOption().isInPlaceUpgrade()) {
            return Action.newJavaResult("SUCCESS");
        }
        // TDE use is decided for the given container, so containers without it pass here.
        if (!engine.isTdeInUse(conName)) {
            return Action.newJavaResult("SUCCESS");
        }
        final KeyStoreUtils.KeyStoreStatus status = KeyStoreUtils.getKeyStoreDetails(uc, sql, logger).getStatus();
        if (statusFailure(status)) {
            String ksDir =  KeyStoreUtils.getKeyStoreLocation(sql, logger, this.getJob().getJobId());
            // With no TNS admin set, the result reads N/A#<keystore dir>; any text other than
            // SUCCESS reports the failure.
            return Action.newJavaResult(sql.getEnv().getTNSAdmin().orElse("N/A")
                                        + "#" + ksDir);
        }
        return Action.newJavaResult("SUCCESS");
    }

    /**
     * Only NO_FILES and P12_MISSING count as failure; every other status, null included, returns
     * false and the check passes.
     */
    static boolean statusFailure(final KeyStoreUtils.KeyStoreStatus status) {
        return status == KeyStoreUtils.KeyStoreStatus.NO_FILES ||
                status == KeyStoreUtils.KeyStoreStatus.P12_MISSING;
    }
}
