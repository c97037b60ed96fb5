/*
 * Runs a user-configured Windows batch action by handing the script to ScriptRunner behind "cmd
 * /c", which makes cmd run the command and then exit. A static factory fixes three flags, and the
 * private constructor uses them to pick one UserAction: the global before or after action from
 * Settings, or one of four per-database actions from UpgradeConfig. execute then picks the
 * ScriptRunner overload that matches the source, and only the per-database overload receives the
 * revert flag.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.Arrays;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

class BATCHAction implements Executable {


  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private final boolean before;
  private final UserAction action;
  private final boolean global;
  private final boolean revert;
  private final Settings settings;

  /**
   * Each factory passes null for whichever of uc and settings it does not use, so the global flag
   * must decide which of them is read here. On the global path revert is ignored.
   */
  private BATCHAction(final UpgradeConfig uc, final Settings settings, final UpgLogger logger,
      final boolean before, final boolean global, final boolean revert) {
    this.revert = revert;
    this.uc = uc;
    this.before = before;
    this.logger = logger;
    this.global = global;
    this.settings = settings;
    if(global){
      if(before){
        this.action = settings.getBeforeAction();
      }else{
        this.action = settings.getAfterAction();
      }
    }else{
      if(before){
        if(revert){
          this.action = uc.getRevertBeforeAction();
        }else{
          this.action = uc.getBeforeAction();
        }
      }else{
        if(revert){
          this.action = uc.getRevertAfterAction();
        }else{
          this.action = uc.getAfterAction();
        }
      }
    }
  }

  static BATCHAction beforeAction(UpgradeConfig uc, UpgLogger logger) {
    return new BATCHAction(uc, null, logger, true, false, false);
  }

  static BATCHAction afterAction(UpgradeConfig uc, UpgLogger logger) {
    return new BATCHAction(uc, null, logger, false, false, false);
  }

  static BATCHAction globalBeforeAction(Settings settings, UpgLogger logger) {
    return new BATCHAction(null, settings, logger, true, true, false);
  }

  static BATCHAction globalAfterAction(Settings settings, UpgLogger logger) {
    return new BATCHAction(null, settings, logger, false, true, false);
  }

  public static BATCHAction revertBeforeAction(UpgradeConfig uc, UpgLogger logger){
    return new BATCHAction(uc, null, logger, true, false, true);
  }

  public static BATCHAction revertAfterAction(UpgradeConfig uc, UpgLogger logger){
    return new BATCHAction(uc, null, logger, false, false, true);
  }

  @Override
  public void execute() {
    if(global) {
      // Global actions are run through the Settings overload, which takes no revert flag.
      ScriptRunner.runScript(logger, before, settings, Arrays.asList("cmd", "/c", action.getScript()));
    }else {
      ScriptRunner.runScript(logger, before, uc, Arrays.asList("cmd", "/c", action.getScript()), revert);
    }
  }

}
