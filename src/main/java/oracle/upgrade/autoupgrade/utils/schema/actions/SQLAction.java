/*
 * Runs a per-database SQL action script through a database login process and uses its captured
 * output to decide whether the upgrade may go on. Four static factories set the before and revert
 * flags. execute maps them to a source or target environment, a preupgrade or postupgrade stage, a
 * log file and one of the four UserActions. A reader thread writes the output to that log, and
 * CheckForErrors then scans it. Any failure either throws, for critical actions, or is logged as a
 * warning.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.sql.ExecuteSql;

class SQLAction implements Executable {

  private final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private final boolean revert;
  private final boolean before;


  private SQLAction(final UpgradeConfig uc,
                   final UpgLogger logger, final boolean before, final boolean revert) {
    this.revert = revert;
    this.uc = uc;
    this.logger = logger;
    this.before = before;
  }

  static SQLAction beforeAction(UpgradeConfig uc, UpgLogger logger){
    return new SQLAction(uc, logger, true, false);
  }

  static SQLAction afterAction(UpgradeConfig uc, UpgLogger logger){
    return new SQLAction(uc, logger, false, false);
  }

  public static SQLAction revertAfterAction(UpgradeConfig uc, UpgLogger logger){
    return new SQLAction(uc, logger, false, true);
  }

  public static SQLAction revertBeforeAction(UpgradeConfig uc, UpgLogger logger){
    return new SQLAction(uc, logger, true, true);
  }

  @Override
  public void execute() {
    // For a CDB the output is checked under the CDB$ROOT container name, and otherwise under the
    // database name.
    String conn = uc.isCdb() ? "CDB$ROOT" : uc.getDbName();
    ExecuteSql sql;
    Stage stage;
    String actionLog;
    UserAction action;
    // Before actions run with the source environment and log under the preupgrade directory, while
    // after actions use the target environment and the postupgrade directory. Revert actions write
    // revert_action_stdout.log, so their log never overwrites action_stdout.log in the same
    // directory.
    if(before){
      sql = ExecuteSql.execFromSource(logger, uc);
      stage = Stage.PREUPGRADE;
      if(revert){
        actionLog = uc.path(Directories.PREUPGRADE_DIR.name()) + File.separator +
                "revert_action_stdout.log";
        action = uc.getRevertBeforeAction();
      }else{
        actionLog = uc.path(Directories.PREUPGRADE_DIR.name()) + File.separator +
                "action_stdout.log";
        action = uc.getBeforeAction();
      }
    }else{
      sql = ExecuteSql.execFromTarget(logger, uc);
      stage = Stage.POSTUPGRADE;
      if(revert){
        actionLog = uc.path(Directories.POSTUPGRADE_DIR.name()) + File.separator +
                "revert_action_stdout.log";
        action = uc.getRevertAfterAction();
      }else{
        actionLog = uc.path(Directories.POSTUPGRADE_DIR.name()) + File.separator +
                "action_stdout.log";
        action = uc.getAfterAction();
      }
    }
    // Locale.ENGLISH keeps the lowercasing independent of the default locale. The result,
    // preupgrade or postupgrade, names the moment in the critical-error message.
    String time = stage.name().toLowerCase(Locale.ENGLISH);
    int error = 0;
    try {
      ExecuteProcess execProcess =
          new ExecuteProcess(sql.getEnv(), logger);
      final Process process = execProcess.startNonSilentSqlProcessWithLogin(uc, null);
      Thread reader = ScriptRunner.stdoutReader(process, actionLog, logger);
      sql.executeSqlScript(process, null, action.getScript(), false);
      // Waiting for the reader thread puts all of the output in the log before it is scanned.
      reader.join();
      CheckForErrors checkForErrors =
              new CheckForErrors(sql.getEnv().getOracleHome(), sql.getEnv().getOracleSid(),
                      logger, uc.getDbName(), stage.name());
      error = checkForErrors.checkFile(conn, actionLog);
    }catch(IOException e) {
      logger.warn(lang.entxt("SR_ACTION_EXCEPTION", Utilities.formatTrace(e)));
      error = 1;
    }catch (AutoUpgException e){
      logger.error(e.getMessage());
      error = 1;
    }catch(InterruptedException ie){
      // Restores the interrupt flag, which is cleared when InterruptedException is caught.
      Thread.currentThread().interrupt();
      logger.error(lang.entxt("SR_INTERRUPTION"));
      error = 1;
    }
    if(error != 0){
      if(action.isCritical()){
        logger.error(lang.entxt("SR_CRITICAL_ERR", time, action.getScript()),
                lang.txt("SR_CRITICAL_ERR", time, action.getScript()));
        throw new IllegalStateException(lang.entxt("SR_M1"));
      }else{
        logger.warn(lang.entxt("SR_ERR_CONTINUE"));
      }
    }
  }
}
