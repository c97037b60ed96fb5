/*
 * Shuts down the source database as a drain step, with start and finish log entries around the
 * shutdown. The constructor binds a Database handle to the source configuration under the DRAIN
 * stage name, and executeStep delegates to posixWork, which calls the shutdown. On failure the
 * same error text is reported three ways, to the logger, the progress helper status and a progress
 * event, and then the original exception is rethrown so the caller sees the failure and the drain
 * stops there.
 */
package oracle.upgrade.autoupgrade.drain;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressStatus;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Drain step that shuts down the source database on a POSIX system.
 */
public class PosixWork implements DrainStep
{
  private final UpgLogger drainLogger;
  private final Language lang = Language.getInstance();
  private final Database db;
  private final DrainProgressHelper drainProgressHelper;
  private final AutoUpgDrainActions autoUpgDrainActions;

  PosixWork(UpgradeConfig upgcfg,
            UpgLogger drainLogger,
            DrainProgressHelper drainProgressHelper,
            AutoUpgDrainActions autoUpgDrainActions)
  {
    this.drainLogger = drainLogger;
    // The source handle is resolved once here and reused by every later executeStep call.
    this.db = Database.useSource(drainLogger, upgcfg, Stage.DRAIN.name());
    this.drainProgressHelper = drainProgressHelper;
    this.autoUpgDrainActions = autoUpgDrainActions;
  }

  public void executeStep() throws AutoUpgException
  {
    drainLogger.info(lang.entxt("STARTING_POSIX_DRAIN"));
    posixWork();
    drainLogger.info(lang.entxt("FINISHING_POSIX_DRAIN"));
  }

  public String getMessage()
  {
    return lang.txt("DRAIN_SHUTTING_DB_MSG");
  }

  /**
   * Drain's Shutdown procedure:
   * Shuts down the database.
   * Throws exception if unable to shut down the source db, since it is a mandatory condition
   * to proceed.
   */
  private void posixWork() throws AutoUpgException
  {
    try
    {
      db.shutDownDatabase();
    }
    catch (AutoUpgException aEx)
    {
      drainLogger.error(lang.txt("SHUTDOWN_DB_FAILED", db, aEx.getMessage()));
      drainProgressHelper.writeStatusError(
              aEx, lang.txt("SHUTDOWN_DB_FAILED", db, aEx.getMessage()));
      // The progress event takes the English text (entxt), while the log line and status above
      // take the localized text (txt).
      autoUpgDrainActions.addProgressEvent(ProgressStatus.ERROR, lang.entxt(
              "SHUTDOWN_DB_FAILED", db, aEx.getMessage()));
      // Rethrowing the caught exception keeps its type and message for the caller.
      throw aEx;
    }
  }
}
