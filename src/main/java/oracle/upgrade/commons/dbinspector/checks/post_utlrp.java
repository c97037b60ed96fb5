/*
 * Postcheck that passes when a container has no invalid objects, with a fixup that recompiles them
 * through CallCompile. checkCode returns SUCCESS without querying when utlrp is turned off in the
 * configuration, except for PDB$SEED, and it returns FAILURE in any pre stage so the recompile
 * stays pending. The fixup first may grow the fast recovery area, a step that only warns when it
 * fails, and then compiles. A compile status of 1 becomes an SQLException. The constructor's
 * parallelFactor uses less of the thread pool when job_queue_processes is above 1.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dbupgrade.CallCompile;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

@CheckInfo(contact = "asmith", fixable = true, lastModified = "09/15/20")
public class post_utlrp extends Check {

  /**
   * Settings singleton, read here only for the deploy mode in adjustDBRecoveryDestSize.
   */
  private final Settings settings = Settings.getInstance();

  public post_utlrp(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V122;
    stage = Stage.POSTCHECKS;
    severity = Check.Severity.RECOMMEND;
    rootOrder = Check.RootOrder.ROOTORDER;
    weight = -128;
    skipFixupIfPreviouslySuccessful = true;
    // Full thread count when job_queue_processes <= 1, half of it otherwise
    parallelFactor = (defaultThreadCount -> {
      String job_queue_processes = engine.getParameterValue("job_queue_processes");
      // Example with a default of 8 threads: job_queue_processes of 1 or 0 gives 8, and 4 gives 4.
      // A missing parameter counts as not serial and also halves the pool. Integer division turns
      // 7 into 3.
      boolean isSerial = job_queue_processes != null && Integer.parseInt(job_queue_processes) <= 1;
      return isSerial ? defaultThreadCount : defaultThreadCount / 2;
    });
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    boolean skipUtlrp = !uc.isRunUtlrp();
    // PDB$SEED is still checked when utlrp is excluded. For other containers the exclusion warning
    // is logged only in the POSTCHECKS stage.
    if (skipUtlrp && !conName.equals("PDB$SEED")) {
      if (engine.getStage() == Stage.POSTCHECKS) {
        logger.warnBoth("EXCLUDE_UTLRP", uc.getDbName());
      }
      return Action.newJavaResult("SUCCESS");
    }

    if (engine.getStage().isPre()) {
      return Action.newJavaResult("FAILURE");
    }

    // rownum=1 stops at the first invalid object, so the count is 0 or 1, which is enough to tell
    // whether any exist.
    String invalidObjectQuery = "select count(1) from dba_invalid_objects where rownum=1;";
    String invalidObjectResult = sql.simpleQuery(conName, invalidObjectQuery);

    int invalidObjectCount = Integer.parseInt(invalidObjectResult);
    if (invalidObjectCount > 0) {
      return Action.newJavaResult("FAILURE");
    }
    return Action.newJavaResult("SUCCESS");

  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run)
      throws SQLException, UpgException {
    if (!run) {
      return Action.newJavaFix();
    }
    // Runs before the compile. It catches its own errors and only logs warnings, so compilation
    // goes ahead either way.
    adjustDBRecoveryDestSize(sql);
    CallCompile callCompile = new CallCompile(getJob().getJobId(), conName, uc,
            logger, engine.getStage(), sql);
    int compileStatus = callCompile.doCompilations();
    // A status of 1 from doCompilations ends the fixup with an exception. Any other value returns
    // a normal fix action.
    if (compileStatus == 1) {
      throw new SQLException();
    }
    return Action.newJavaFix();
  }

  /**
   * Grows the fast recovery area when a restore point is in use, sized by the
   * number of invalid objects. Skipped in the upgrade, postfixups and fixups deploy modes.
   */
  private void adjustDBRecoveryDestSize(ExecuteSql executeSql) {
    if (!uc.isRestoration()) {
      return;
    }

    if (settings.getDepMode().isUpgradeOrPostFixups()
        || settings.getDepMode() == DeployMode.FIXUPS) {
      return;
    }

    // The two constants are spliced into the PL/SQL as literals: a cap of 5e9 on the extra margin
    // and 260000 per invalid object.
    final long C_5G = 5000000000L;
    final long C_SIZE = 260000L; //millions of objects, say 0.26M for one object fragmentation
    // Example: 10,000 invalid objects give 2.6e9, and 20% of that is 5.2e8, which is under 5e9, so
    // the need becomes 3.12e9. With 100,000 objects, 20% is 5.2e9, so 5e9 is added, giving 3.1e10.
    // The size is raised to used space plus the need only when free space is below it.
    String query = String.join(Constants.NEW_LINE,
            "declare",
            "  cnt number;",
            "  size_min number;",
            "  space_limit number;",
            "  space_used number; ",
            "begin",
            "  --query invalid object number",
            "  select count(*) into cnt from cdb_objects where status='INVALID';",
            "  if(cnt>0)",
            "  then",
            "    -- calculate minimum size required, based on our tests, assume 0.26M per object",
            "    size_min:=cnt*" + C_SIZE + ";",
            "    -- check current fast recovery area status(we always assume db flashback is set correctly)",
            "    execute immediate 'select SPACE_LIMIT,SPACE_USED from SYS.V$RECOVERY_FILE_DEST where con_id=0'" +
                    "into space_limit,space_used;",
            "    -- adjust minimum size, either 5G more or 20% more, use smaller one",
            "    if(size_min*0.2>" + C_5G + ")",
            "    then",
            "      size_min:=size_min+" + C_5G + ";",
            "    else",
            "      size_min:=size_min*1.2;",
            "    end if;",
            "    if((space_limit-space_used)<size_min)",
            "    then",
            "      -- alter fast recovery area size",
            "      execute immediate 'alter system set db_recovery_file_dest_size='||(space_used+size_min);",
            "    end if;    ",
            "  end if;",
            "  dbms_output.put_line('True--'||cnt||'--'||size_min||'--'||space_used||'--'||space_limit);",
            "Exception ",
            "  when others ",
            "  then  ",
            "    dbms_output.put_line(SQLCODE||'-ERROR-'||SQLERRM);",
            "end;",
            "/");
    try {
      // Runs in CDB$ROOT whatever conName is, because the count covers cdb_objects. The first
      // output line starts with True on success, or holds SQLCODE and SQLERRM from the PL/SQL
      // handler.
      List<String> resultList = executeSql.quickSQL("CDB$ROOT", query);
      String ret = resultList != null && resultList.size() > 0 ? resultList.get(0) : null;
      // A missing line or an error line is passed into the warning text. No exception is raised.
      if (ret == null || !ret.startsWith("True")) {
        String msgeng = lang.entxt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION", ret);
        String msgloc = lang.txt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION", ret);
        logger.warn(msgeng, msgloc);
      }
    } catch (Exception ee) {
      String msgeng = lang.entxt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION",
              lang.entxt("UNEXPECTED_ERR"));
      String msgloc = lang.txt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION",
              lang.txt("UNEXPECTED_ERR"));
      logger.warn(msgeng, ee, msgloc);
    }
  }

}
