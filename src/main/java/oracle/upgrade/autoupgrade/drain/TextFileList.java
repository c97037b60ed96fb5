/*
 * Builds the list of files that a later text-files move needs by running the source home's
 * ctx_oh_files.sql script against the source database. It first asks the registry whether the
 * CONTEXT component is loaded and skips the step unless the answer is exactly "1"; it also skips
 * when the script file is absent. The script's output lines are written to a per-SID file in the
 * temp directory, but only when more than one line comes back. Any exception while running the
 * script or writing the file is logged and rethrown as UPG1519.
 */
package oracle.upgrade.autoupgrade.drain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1519;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Textfiles move needs to know the files that go into the default textfile
 * directory.
 */
public class TextFileList implements DrainStep
{
  private final UpgradeConfig upgcfg;
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();

  TextFileList(UpgradeConfig upgcfg, UpgLogger drainLogger)
  {
    this.upgcfg = upgcfg;
    this.logger = drainLogger;
  }

  public void executeStep() throws AutoUpgException
  {
    logger.info(lang.entxt("START"));
    ExecuteSql sql = ExecuteSql.execFromSource(logger, upgcfg);
    // nvl turns a null is_loaded result into 0, so the query yields "1" or "0".
    String context_loaded_q = "SELECT nvl(dbms_registry.is_loaded('CONTEXT'), 0) from sys.dual;";
    String context_loaded = sql.simpleQueryNoError(context_loaded_q);
    // The null check covers a query that returns nothing; "1" continues, while "0" or null logs
    // TEXTF_M3 and ends the step.
    boolean isContextLoaded = context_loaded != null && context_loaded.equals("1");
    if (!isContextLoaded)
    {
      logger.info(lang.entxt("TEXTF_M3"));
      return;
    }
    logger.info(lang.entxt("BEGIN") + lang.entxt("TEXTFILES_LIST"));
    String scriptPath = upgcfg.getSourceHome() + "/ctx/admin/ctx_oh_files.sql";
    // The existence check runs on the local file system against the source home path, before any
    // script is sent to the database.
    if(! Files.exists(Paths.get(scriptPath)))
    {
      logger.info(lang.entxt("TEXTF_M5",scriptPath));
      return;
    }
    try
    {
      // In SQL*Plus syntax the leading "@" runs the named script file rather than inline SQL.
      String sqlCode = "@" + upgcfg.getSourceHome() + "/ctx/admin/ctx_oh_files.sql";
      List<String> textFileList = sql.quickSQL(sqlCode);
      logger.info(lang.entxt("TEXTF_M4", textFileList.isEmpty(), textFileList.size()));
      // only write the file when the SQL output has more than one line
      if (!textFileList.isEmpty() && textFileList.size() > 1)
      {
        // File path and name
        Path textFileListFile = Paths.get(upgcfg.path(Directories.TEMP_DIR.name()),
                                          "ctx_move_text_file_list_" + upgcfg.getSID());
        logger.info(lang.entxt("TEXTFILE_CREATION_DETAIL", textFileListFile),
                    lang.txt("TEXTFILE_CREATION_DETAIL", textFileListFile));
        // Write all the content in the file
        Files.write(textFileListFile, textFileList);
      }
    }
    catch (Exception e)
    {
      logger.info(lang.entxt("TEXTFILE_CREATION_FAIL"), lang.txt(
              "TEXTFILE_CREATION_FAIL"));
      String msgeng = lang.entxt("IOEXCEPTION_ERROR") + e.getMessage();
      String msgloc = lang.txt("IOEXCEPTION_ERROR");
      logger.error(msgeng, e, msgloc);
      logger.info(lang.entxt("END") + lang.entxt("TEXTFILES_LIST"));
      logger.info(lang.entxt("STOP"));
      // The END and STOP entries are logged here as well, so the step's log is closed on failure
      // too; UPG1519 wraps the original exception as its cause.
      throw new UPG1519(e);
    }
    logger.info(lang.entxt("END") + lang.entxt("TEXTFILES_LIST"));
    logger.info(lang.entxt("STOP"));
  }

  public String getMessage()
  {
    return lang.txt("TEXTFILE_CREATION_MSG");
  }
}
