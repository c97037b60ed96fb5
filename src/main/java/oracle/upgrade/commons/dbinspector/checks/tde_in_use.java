package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.utils.wallet.KeyStoreUtils;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Implements the tde_in_use Check.
 *
 * Test if the container has TDE and the KeyStore type is not auto-login.
 *
 */
@CheckInfo(contact = "devuser1", fixable = false, lastModified = "03/01/21")
public class tde_in_use extends Check {

    /**
     * Constructor for the Pre_upgrade check: tde_in_use.
     *
     * @param engine	Reference to the Check engine.
     */
    public tde_in_use(ChecksEngine engine) {
        super(engine);

        this.PDBCompatible = true;
        fixable = false;
        minIncVersion = Version.V11204;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Code to inspect the db, testing if it's clean to upgrade.
     *
     * @return  The Action object containing "SUCCESS" or the name of the
     *          documentation to consult.
     */
    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // only in-place upgrades are checked
        if (!uc.getWorkOption().isInPlaceUpgrade()) {
            return Action.newJavaResult("SUCCESS");
        }

        if (!engine.isTdeInUse(conName)) {
            return Action.newJavaResult("SUCCESS");
        }
        // TDE is in use, check the type of the wallet
        KeyStoreUtils.WalletType t = KeyStoreUtils.getKeyStoreDetails(uc, sql, logger).getWalletType();

        if (t.isAutoLogin()) {
            return Action.newJavaResult("SUCCESS");
        }

        // TDE is in use without an auto-login wallet, point to the matching documentation

        String docName;
        if (engine.val("DB_VERSION_1_DOT").equals(Version.V112.toDotVal(1))) {
            docName = " Oracle Database Advanced Security Administrator's Guide, Section 8: "
                    + "Securing Stored Data Using Transparent Data Encryption";
        } else {
            docName = " Oracle Database Advanced Security Guide, Section 3: "
                    + "Configuring Transparent Data Encryption";
        }

        return Action.newJavaResult(docName);
    }
}
