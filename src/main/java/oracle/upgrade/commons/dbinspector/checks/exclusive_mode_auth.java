/*
 * Pre-upgrade warning check on the logon version allowed by the source sqlnet.ora, combined with
 * accounts that hold only a 10G password version. The Java side first resolves the effective
 * ALLOWED_LOGON_VERSION value. It reads it from sqlnet.ora in the source TNS admin directory when
 * that file exists; otherwise it uses a default keyed on the source database version in oraVer.
 * Only the values 8 to 11 lead to a PL/SQL block that counts such accounts in SYS.DBA_USERS,
 * leaving out ANONYMOUS. Any other value returns SUCCESS without a query.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "owner_e", fixable = false, lastModified = "05/14/17")
public class exclusive_mode_auth extends Check {

  /**
   * Evaluated once per instance, after the super constructor returns.
   */
  private String oraVer = engine.val("DB_VERSION_4_DOTS");

  public exclusive_mode_auth(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Version.V12201;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) throws IOException {

    String sqlnetvalue = exclusiveAuthChkHelper();
    // Only logon versions 8 to 11 need the database query; anything
    // else is a success
    String[] versions = new String[]{"8", "9", "10", "11"};
    // A quoted value taken from sqlnet.ora, such as '8' with its quotes, is not in the list and so
    // passes.
    if (!Arrays.asList(versions).contains(sqlnetvalue)) {
      return Action.newJavaResult("SUCCESS");
    }
    // Only one of 8, 9, 10 or 11 can reach the sqlnetvalue literal because of the guard above. The
    // PL/SQL repeat of that test therefore always holds, and the verdict turns on the account
    // count alone.
    String checkCode = engine.assemble(
      "DECLARE",
      "  sqlnetvalue VARCHAR2(20):= '" + sqlnetvalue + "';",
      "  only_10g_password_ver_present number;",
      "BEGIN",
      "  --",
      "  -- Check if any account has only a 10G password version.",
      "  --",
      "  select count(*) into only_10g_password_ver_present",
      "    from sys.dual                          ",
      "   where exists ",
      "     (select 1",
      "        from SYS.DBA_USERS",
      "       where (PASSWORD_VERSIONS = '10G '",
      "          or  PASSWORD_VERSIONS = '10G HTTP ')",
      "         and (USERNAME <> 'ANONYMOUS'));",
      "  ",
      "  if ((sqlnetvalue = '8' or sqlnetvalue = '9' or",
      "       sqlnetvalue = '10' or sqlnetvalue = '11')",
      "      and only_10g_password_ver_present > 0) then",
      "    -- throw error",
      "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
      "  else",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  end if;",
      "END;",
      "/"
    );
    return Action.newPlSqlAction(checkCode);
  }

  private String exclusiveAuthChkHelper() throws IOException {
    String defaultValue = null;
    Path sqlnetPath = Paths.get(uc.getSourceTnsAdminDir(), NetworkFile.SQLNET.val());
    if (Files.exists(sqlnetPath)) {
      return getlogonVersionServer(sqlnetPath.toFile());
    } else {
      switch (oraVer.substring(0, 4)) {
        case "11.2":
          defaultValue = "8";
          break;
        case "12.1":
          defaultValue = "11";
          break;
        case "12.2":
          defaultValue = "12";
          break;
        default:
          defaultValue = "12";
      }
    }
    return defaultValue;
  }

  private String getlogonVersionServer(File sqlnet) throws IOException {

    String result = "default";
    // Matches ALLOWED_LOGON_VERSION or ALLOWED_LOGON_VERSION_SERVER at the very start of a line,
    // case-insensitively and optionally prefixed by SQLNET., and skips lines starting with #.
    // Group 4 is a quoted string or the value up to whitespace or #. For example,
    // SQLNET.ALLOWED_LOGON_VERSION_SERVER = 11 gives 11.
    String regex = "^(?!#)(SQLNET\\.)?(ALLOWED_LOGON_VERSION(_SERVER)?)\\s*"
      + "=\\s*('.*'|[^#\\s]*)#*";
    Pattern logpattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    BufferedReader br = null;
    try {
      String line;
      br = new BufferedReader(new FileReader(sqlnet));
      while ((line = br.readLine()) != null) {
        Matcher m = logpattern.matcher(line);
        // Every matching line overwrites result, so the last setting in the file wins.
        if (m.find())
          result = m.group(4);
      }
    } catch (IOException e) {
      throw e;
    } finally {
      try {
        if (br != null)
          br.close();
      } catch (IOException e) {
        throw e;
      }
    }
    // When no line matched, the same version-based defaults as in exclusiveAuthChkHelper apply.
    if (result.equals("default")) {
      if (oraVer.startsWith("11.2")) {
        result = "8";
      } else if (oraVer.startsWith("12.1")) {
        result = "11";
      } else if (oraVer.startsWith("12.2")) {
        result = "12";
      } else
        result = "12";
    }
    return result;
  }
}
