/*
 * Records the source database's pre-upgrade state: a DBState built from the config and drain
 * logger first fixes state on the source and then serializes it.
 */
package oracle.upgrade.autoupgrade.drain;

import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Save Database pre-upgrade state.
 */
public class SaveDBState implements DrainStep
{
  private final UpgradeConfig upgcfg;
  private final UpgLogger drainLogger;
  private final Language lang = Language.getInstance();

  SaveDBState(UpgradeConfig upgcfg, UpgLogger drainLogger)
  {
    this.upgcfg = upgcfg;
    this.drainLogger = drainLogger;
  }

  public void executeStep() throws AutoUpgException
  {
    DBState dbState = new DBState(upgcfg, drainLogger);
    // If fixStateOnSource throws, serialize is never reached and the exception ends the step.
    dbState.fixStateOnSource();
    dbState.serialize();
  }

  public String getMessage()
  {
    return lang.txt("DBS_SAVING_MSG");
  }
}
