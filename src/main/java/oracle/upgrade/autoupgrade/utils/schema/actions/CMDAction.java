/*
 * Runs a user-configured CMD action as "cmd /c <script>" through ScriptRunner, so cmd executes the
 * script and then exits. Six static factories each fix the before, global and revert flags, and
 * the private constructor resolves them once to a single UserAction. That action comes from
 * Settings for global actions and from UpgradeConfig otherwise. execute builds the same command
 * line in both cases and differs only in which ScriptRunner overload it calls.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.Arrays;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

class CMDAction implements Executable{

  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private final boolean before;
  private final boolean revert;
  private final boolean global;
  private final UserAction action;
  private final Settings settings;


  /**
   * Only one of uc and settings is non-null, as the factories pass them, and calling a getter on
   * the null one would throw, so the global check comes first. Example: revertAfterAction gives
   * before=false, global=false and revert=true, so the action is uc.getRevertAfterAction().
   */
  private CMDAction(final UpgradeConfig uc, final Settings settings,
                    final UpgLogger logger, boolean before,
                    final boolean global, final boolean revert) {
    this.uc = uc;
    this.revert = revert;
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

  static CMDAction revertBeforeAction(UpgradeConfig uc, UpgLogger logger){
    return new CMDAction(uc, null, logger, true, false, true);
  }

  static CMDAction revertAfterAction(UpgradeConfig uc, UpgLogger logger){
    return new CMDAction(uc, null, logger, false, false, true);
  }

  static CMDAction beforeAction(UpgradeConfig uc, UpgLogger logger){
    return new CMDAction(uc, null, logger, true, false, false);
  }

  static CMDAction afterAction(UpgradeConfig uc, UpgLogger logger){
    return new CMDAction(uc, null, logger, false, false, false);
  }

  static CMDAction globalBeforeAction(Settings settings, UpgLogger logger) {
    return new CMDAction(null, settings, logger, true, true, false);
  }

  static CMDAction globalAfterAction(Settings settings, UpgLogger logger) {
    return new CMDAction(null, settings, logger, false, true, false);
  }

  public void execute(){
    if(global) {
      ScriptRunner.runScript(logger, before, settings, Arrays.asList("cmd", "/c", action.getScript()));
    }else{
      // Per-database runs also pass revert to ScriptRunner.
      ScriptRunner.runScript(logger, before, uc, Arrays.asList("cmd", "/c", action.getScript()), revert);
    }
  }
}
