/*
 * Reports FAILURE, at recommend severity, when an in-place upgrade of a container using TDE has
 * its keystore wallet directory under the source Oracle home. Every earlier exit returns SUCCESS,
 * and the check has no fixup.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Paths;
import java.sql.SQLException;

import oracle.upgrade.autoupgrade.utils.wallet.KeyStoreUtils;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "asmith",
    fixable = false,
    lastModified = "03/26/21")
public class oracle_home_keystore extends Check {

  public oracle_home_keystore(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.RECOMMEND;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {

    if (!uc.getWorkOption().isInPlaceUpgrade()) {
      return Action.newJavaResult("SUCCESS");
    }
    
    if (!engine.isTdeInUse(conName)) {
      return Action.newJavaResult("SUCCESS");
    }

    // Keystore details are read through the upgrade config and SQL connection, not through
    // conName.
    KeyStoreUtils.KeyStoreDetails details =
      KeyStoreUtils.getKeyStoreDetails(uc, sql, logger);

    // A status that no_keystore_files.statusFailure judges as failing is treated as nothing to
    // report.
    if (no_keystore_files.statusFailure(details.getStatus())) {
      return Action.newJavaResult("SUCCESS");
    }

    // This is a path-prefix test. With source home /oh1, a wallet dir /oh1/admin/wallet fails,
    // but /oh10/wallet does not, because paths are compared by whole name elements.
    if (Paths.get(details.getWalletDir()).normalize()
        .startsWith(Paths.get(uc.getSourceHome()).normalize())) {
      // Keystore is using $ORACLE_HOME as root of keystore
      return Action.newJavaResult("FAILURE");
    }
    else {
      // Keystore is not in the source Oracle Home
      return Action.newJavaResult("SUCCESS");
    }
  }
    
}
