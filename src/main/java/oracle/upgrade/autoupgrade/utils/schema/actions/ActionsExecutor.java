package oracle.upgrade.autoupgrade.utils.schema.actions;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.JobManagerUtils;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

public final class ActionsExecutor {

  private enum Moment {
    BEFORE, AFTER, REVERT_BEFORE, REVERT_AFTER
  }

  private ActionsExecutor() {
  }

  /**
   * Run the before action for the upgrade configuration
   * @param uc upgrade configuration DB
   * @param logger associated logger
   * @throws IllegalStateException IllegalArgumentException
   */
  public static void runBeforeAction(UpgradeConfig uc, UpgLogger logger) throws IllegalStateException {
    if(uc.getBeforeAction().isUndefined()) return;
    Executable executable = newExecutable(uc, logger, Moment.BEFORE);
    executable.execute();
  }

  /**
   * Run the after action for the upgrade configuration
   * @param uc upgrade configuration DB
   * @param logger associated logger
   * @throws IllegalStateException IllegalArgumentException
   */
  public static void runAfterAction(UpgradeConfig uc, UpgLogger logger) throws IllegalStateException {
    if(uc.getAfterAction().isUndefined()) return;
    Executable executable = newExecutable(uc, logger, Moment.AFTER);
    executable.execute();
  }

  /**
   * Run the revert_before action for the upgrade configuration
   * @param uc upgrade configuration DB
   * @param logger associated logger
   * @throws IllegalStateException IllegalArgumentException
   */
  public static void runRevertBeforeAction(UpgradeConfig uc, UpgLogger logger) throws IllegalStateException {
    if(uc.getRevertBeforeAction().isUndefined()) return;
    Executable executable = newExecutable(uc, logger, Moment.REVERT_BEFORE);
    executable.execute();
  }

  /**
   * Run the revert_after action for the upgrade configuration
   * @param uc upgrade configuration DB
   * @param logger associated logger
   * @throws IllegalStateException IllegalArgumentException
   */
  public static void runRevertAfterAction(UpgradeConfig uc, UpgLogger logger) throws IllegalStateException {
    if(uc.getRevertAfterAction().isUndefined()) return;
    Executable executable = newExecutable(uc, logger, Moment.REVERT_AFTER);
    executable.execute();
  }

  /**
   * It offers a factory of {@link Executable}
   * @param uc UpgradeConfig
   * @param logger UpgLogger for the current action
   * @param moment which action
   * @return an instance of {@link Executable}
   */
  private static Executable newExecutable(UpgradeConfig uc, UpgLogger logger, Moment moment) {
    final Language lang = Language.getInstance();
    UserAction action;
    switch (moment){
      case BEFORE:
        action = uc.getBeforeAction();
        break;
      case AFTER:
        action = uc.getAfterAction();
        break;
      case REVERT_AFTER:
        action = uc.getRevertAfterAction();
        break;
      case REVERT_BEFORE:
        action = uc.getRevertBeforeAction();
        break;
      default:
        throw new IllegalArgumentException(moment.name());
    }

    switch (action.getActionType()){
      case CMD:
        switch (moment){
          case BEFORE:
            return CMDAction.beforeAction(uc, logger);
          case AFTER:
            return CMDAction.afterAction(uc, logger);
          case REVERT_AFTER:
            return CMDAction.revertAfterAction(uc, logger);
          case REVERT_BEFORE:
            return CMDAction.revertBeforeAction(uc, logger);
          default:
            throw new IllegalArgumentException(moment.name());
        }
      case SQL:
        switch (moment){
          case BEFORE:
            return SQLAction.beforeAction(uc, logger);
          case AFTER:
            return SQLAction.afterAction(uc, logger);
          case REVERT_AFTER:
            return SQLAction.revertAfterAction(uc, logger);
          case REVERT_BEFORE:
            return SQLAction.revertBeforeAction(uc, logger);
          default:
            throw new IllegalArgumentException(moment.name());
        }
      case BATCH:
        switch (moment){
          case BEFORE:
            return BATCHAction.beforeAction(uc, logger);
          case AFTER:
            return BATCHAction.afterAction(uc, logger);
          case REVERT_AFTER:
            return BATCHAction.revertAfterAction(uc, logger);
          case REVERT_BEFORE:
            return BATCHAction.revertBeforeAction(uc, logger);
          default:
            throw new IllegalArgumentException(moment.name());
        }
      case SHELL:
        switch (moment){
          case BEFORE:
            return SHELLAction.beforeAction(uc, logger);
          case AFTER:
            return SHELLAction.afterAction(uc, logger);
          case REVERT_AFTER:
            return SHELLAction.revertAfterAction(uc, logger);
          case REVERT_BEFORE:
            return SHELLAction.revertBeforeAction(uc, logger);
          default:
            throw new IllegalArgumentException(moment.name());
        }
      case POWERSHELL:
        switch (moment){
          case BEFORE:
            return POWERSHELLAction.beforeAction(uc, logger);
          case AFTER:
            return POWERSHELLAction.afterAction(uc, logger);
          case REVERT_AFTER:
            return POWERSHELLAction.revertAfterAction(uc, logger);
          case REVERT_BEFORE:
            return POWERSHELLAction.revertBeforeAction(uc, logger);
          default:
            throw new IllegalArgumentException(moment.name());
        }
    }
    throw new IllegalArgumentException(lang.txt("AE_M2", action.getScript()));
  }

  /**
   * It offers a factory of {@link Executable} for global actions
   * @param settings global settings
   * @param logger UpgLogger for the current action
   * @param moment actually before | after
   * @return an instance of {@link Executable}
   */
  private static Executable newGlobalExecutable(Settings settings, UpgLogger logger, Moment moment) {
    final Language lang = Language.getInstance();
    UserAction action;
    if(moment == Moment.BEFORE){
      action = settings.getBeforeAction();
    }else{
      action = settings.getAfterAction();
    }

    switch (action.getActionType()){
      case CMD:
        if(moment == Moment.BEFORE){
          return CMDAction.globalBeforeAction(settings, logger);
        }else{
          return CMDAction.globalAfterAction(settings, logger);
        }
      case BATCH:
        if(moment == Moment.BEFORE){
          return BATCHAction.globalBeforeAction(settings, logger);
        }else{
          return BATCHAction.globalAfterAction(settings, logger);
        }
      case SHELL:
        if(moment == Moment.BEFORE){
          return SHELLAction.globalBeforeAction(settings, logger);
        }else{
          return SHELLAction.globalAfterAction(settings, logger);
        }
      case POWERSHELL:
        if(moment == Moment.BEFORE){
          return POWERSHELLAction.globalBeforeAction(settings, logger);
        }else{
          return POWERSHELLAction.globalAfterAction(settings, logger);
        }
      default:
        throw new IllegalArgumentException(lang.txt("AE_M1", action.getScript()));
    }
  }
  /**
   * Run the global before action and save the settings
   * @param settings global settings
   * @param logger associated logger
   * @throws IllegalStateException IllegalArgumentException
   */
  public static void runGlobalBeforeAction(Settings settings, UpgLogger logger) throws IllegalStateException {
    if(settings.getBeforeAction().isUndefined()) return;
    Executable executable = newGlobalExecutable(settings, logger, Moment.BEFORE);
    executable.execute();
    settings.setGlobalBeforeActionExecuted(true);
    JobManagerUtils.saveSettings();
  }

  /**
   * Run the global after action and save the settings
   * @param settings global settings
   * @param logger associated logger
   * @throws IllegalStateException IllegalArgumentException
   */
  public static void runGlobalAfterAction(Settings settings, UpgLogger logger) throws IllegalStateException {
    if(settings.getAfterAction().isUndefined()) return;
    Executable executable = newGlobalExecutable(settings, logger, Moment.AFTER);
    executable.execute();
    settings.setGlobalAfterActionExecuted(true);
    JobManagerUtils.saveSettings();
  }
}
