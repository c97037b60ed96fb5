/*
 * Runs a user-configured PowerShell action through ScriptRunner. The flags set by six static
 * factories choose, in the private constructor, between the global before and after actions in
 * Settings and the four per-database actions in UpgradeConfig, which include the revert variants.
 * The command list differs by path. Per-database actions go to powershell.exe with the script as
 * its argument, while global actions pass the script as the only list element.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.Arrays;
import java.util.Collections;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

class POWERSHELLAction implements Executable {

  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private final boolean before;
  private final UserAction action;
  private final boolean global;
  private final boolean reverse;
  private final Settings settings;


  /**
   * Here the revert flag is named reverse. Global factories give a null uc and per-database
   * factories give a null settings, so the global branch is tested before either object is
   * touched. reverse matters only when global is false.
   */
  private POWERSHELLAction(final UpgradeConfig uc, final Settings settings,
                           final UpgLogger logger, final boolean before, final boolean global,
                           final boolean reverse) {
    this.reverse = reverse;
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
        if(reverse){
          this.action = uc.getRevertBeforeAction();
        }else{
          this.action = uc.getBeforeAction();
        }
      }else{
        if(reverse){
          this.action = uc.getRevertAfterAction();
        }else{
          this.action = uc.getAfterAction();
        }
      }
    }
  }

  static POWERSHELLAction beforeAction(UpgradeConfig uc, UpgLogger logger){
    return new POWERSHELLAction(uc, null, logger, true, false, false);
  }

  static POWERSHELLAction afterAction(UpgradeConfig uc, UpgLogger logger){
    return new POWERSHELLAction(uc, null, logger, false, false, false);
  }

  static POWERSHELLAction globalBeforeAction(Settings settings, UpgLogger logger){
    return new POWERSHELLAction(null, settings, logger, true, true, false);
  }

  static POWERSHELLAction globalAfterAction(Settings settings, UpgLogger logger){
    return new POWERSHELLAction(null, settings, logger, false, true, false);
  }

  public static POWERSHELLAction revertAfterAction(UpgradeConfig uc, UpgLogger logger){
    return new POWERSHELLAction(uc, null, logger, false, false, true);
  }

  public static POWERSHELLAction revertBeforeAction(UpgradeConfig uc, UpgLogger logger){
    return new POWERSHELLAction(uc, null, logger, true, false, true);
  }

  @Override
  public void execute() {
    if(global) {
      ScriptRunner.runScript(logger, before, settings, Collections.singletonList(action.getScript()));
    }else{
      // Example: a per-database revert-before action with script path p yields the list
      // powershell.exe, p, with reverse=true.
      ScriptRunner.runScript(logger, before, uc, Arrays.asList("powershell.exe", action.getScript()), reverse);
    }
  }

}
