/*
 * Fails an in-place TDE upgrade when the keystore found is a password keystore or of an
 * unsupported type, because an auto-login keystore is required. The checks run in a fixed order.
 * Not in-place, no TDE in the container, or a status that no_keystore_files already treats as a
 * failure each return SUCCESS before the keystore type is judged.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.utils.wallet.KeyStoreUtils;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * For an in-place upgrade of a database using TDE, an auto login
 * keystore is required.
 * 
 * This check fails when a password keystore or an unsupported keystore
 * type is found.
 *
 */
@CheckInfo(contact = "tbrown", fixable = false, lastModified = "03/01/21")
public class auto_login_keystore_required extends Check {
	
	public auto_login_keystore_required(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = RunScope.AUTOUPGRADE;
    }

	@Override
	public Action checkCode(String oh, String conName) throws SQLException {
		
		// The work option is read from the inherited upgrade config, so non-in-place upgrades pass
		// at once.
		if (!uc.getWorkOption().isInPlaceUpgrade()) {
			return Action.newJavaResult("SUCCESS");
		}
		
		if (!engine.isTdeInUse(conName)) {
			return Action.newJavaResult("SUCCESS");
		}
		
		KeyStoreUtils.KeyStoreDetails details = KeyStoreUtils.getKeyStoreDetails(uc, sql, logger);
		KeyStoreUtils.KeyStoreStatus status = details.getStatus();
		// A status that no_keystore_files.statusFailure flags is returned here as SUCCESS, so this
		// check never fails on that status itself.
		if (no_keystore_files.statusFailure(status))
			return Action.newJavaResult("SUCCESS");

		// Only these two statuses fail. The message logged is the localized WALLET_AUTO_LOGIN
		// text.
		if (status == KeyStoreUtils.KeyStoreStatus.PASSWORD_KEYSTORE || status == KeyStoreUtils.KeyStoreStatus.UNSUPPORTED_TYPE) {
			logger.info(lang.entxt("WALLET_AUTO_LOGIN"));
			return Action.newJavaResult("FAILURE");
		}
		
		return Action.newJavaResult("SUCCESS");
	}	
}
