/*
 * Checks that the database itself, addressed by its SID, is open in a mode that fits the deploy
 * mode, and reopens it when it is not. It reuses the expected status, the allowed open modes and
 * the message buffers from PDBsAreOpenInRightState, which are all derived from the constructor's
 * deploy mode. In ANALYZE it only records a warning and fails. In the other modes it reopens the
 * database READ_WRITE. Any AutoUpgException from the database layer is recorded in both buffers
 * and fails the check.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.List;
import java.util.Optional;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * <p>
 *  Checks that the database is open in the mode expected by the deploy mode
 * </p>
 *
 */
public class OpenDbInRightState extends PDBsAreOpenInRightState implements Validable {

  private OpenDbInRightState(UpgLogger logger, DeployMode depMode) {
    super(logger, depMode);
  }

  public static OpenDbInRightState newInstance(final UpgLogger logger, final DeployMode depMode) {
    return new OpenDbInRightState(logger, depMode);
  }

  @Override
  public boolean appliesTo(UpgradeConfig uc, final DeployMode depMode) {
    // UPGRADE is the only mode excluded; ANALYZE, FIXUPS, POSTFIXUPS and DEPLOY all reach
    // isValidSetup.
    return depMode != DeployMode.UPGRADE;
  }

  /**
   * Open the database in the expected mode. If not possible, exit
   */
  @Override
  public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
    logger.info(lang.entxt("START"));
    // Both values come from the depMode field, not from the parameter; for example DEPLOY with no
    // cloned DBs yields OPEN and [READ_WRITE].
    final DBStatus expectedState = this.getExpectedState(uc);
    final List<DBOpenMode> expectedOpenMode = this.expectedOpenMode();

    final Database db = getDatabase(uc);

    try {
      DBOpenMode openMode = db.getDbOpenMode(uc.getSID());

      // Any mode in the allowed list passes without touching the database; in ANALYZE, READ_ONLY,
      // READ_ONLY_WITH_APPLY and READ_WRITE are all accepted.
      if (expectedOpenMode.contains(openMode)) {
        return true;
      }

      // ANALYZE never changes the database: a mismatch is reported in the log and both buffers,
      // and the check fails.
      if (depMode == DeployMode.ANALYZE) {
        logger.warnBoth("NCOIS_M2", uc.getSID(), expectedOpenMode.toString(), expectedState);
        sb.append(lang.txt("NCOIS_M2", uc.getSID(), expectedOpenMode.toString(), expectedState));
        enSb.append(lang.entxt("NCOIS_M2", uc.getSID(), expectedOpenMode.toString(), expectedState));
        return false;
      }

      // The target mode is fixed at READ_WRITE rather than taken from the expected list, while the
      // status passed to openDB still follows getExpectedState.
      DBOpenMode newOpenMode = DBOpenMode.READ_WRITE;
      logger.infoBoth("JS_25", uc.getSID(), openMode, newOpenMode);
      StdUtil.println(lang.txt("JS_25", uc.getSID(), openMode, newOpenMode));
      db.openDB(expectedState, newOpenMode, uc);

    } catch (AutoUpgException e) {
      // The failure text names only the SID; the exception detail goes to the log.
      sb.append(lang.txt("NCOIS_M3", uc.getSID()));
      enSb.append(lang.entxt("NCOIS_M3", uc.getSID()));
      logger.error(e.getMessage(), e);
      return false;
    }

    logger.info(lang.entxt("END"));
    return true;
  }

  @Override
  public Optional<String> getBrokenRuleDetails() {
    return Optional.of(sb.toString());
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN() {
    return Optional.of(enSb.toString());
  }

  @Override
  public String validationSummary() {
    return lang.txt("NCOIS_M1", depMode);
  }

  @Override
  public boolean stopProcessing() {
    // Always returns true, regardless of the outcome of isValidSetup.
    return true;
  }
}
