package oracle.upgrade.autoupgrade.drain;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * This step is responsible to run Windows specific configurations when drain is being run on Windows OSes.
 * It doesn't run anything when not running on Windows.
 */
public class WindowsWork implements DrainStep
{
  private final UpgLogger drainLogger;
  private final Language lang = Language.getInstance();
  private final DispatcherHelperEngine dispatcherHelperEngine;

  public WindowsWork(UpgLogger drainLogger, DispatcherHelperEngine dispatcherHelperEngine)
  {
    this.drainLogger = drainLogger;
    this.dispatcherHelperEngine = dispatcherHelperEngine;
  }

  public void executeStep() throws AutoUpgException
  {
    if(!Constants.IS_WINDOWS)
    {
      return;
    }
    drainLogger.info(lang.entxt("STARTING_WINDOWS_DRAIN"));
    dispatcherHelperEngine.windowsWork();
    drainLogger.info(lang.entxt("FINISHING_WINDOWS_DRAIN"));
  }

  public String getMessage()
  {
    return lang.txt("DRAIN_SHUTTING_DB_MSG");
  }
}
