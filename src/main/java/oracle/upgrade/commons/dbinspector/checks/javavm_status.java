/*
 * Tests that the Java VM actually works when it is registered as loaded, by running a PL/SQL block
 * that calls dbms_java.longname through dynamic SQL and prints SUCCESS or 'code#message'. Unlike
 * checks that return a PL/SQL action, checkCodeMain runs the block itself with sql.quickSQL. It
 * turns the first output line, or a SQL error, into a Java result.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev_c", fixable = false, lastModified = "11/18/20")
public class javavm_status extends Check {

  private String reportedOraMsg;
  /**
   * Matches a line starting with a minus sign, one to five digits and '#', up to the first ']'.
   * For an error text containing "-12345#some text]", group 1 is "-12345#some text". The leading
   * '-digits#' shape is what the block prints for a negative SQLCODE.
   */
  private static final Pattern FAILED_CHECK_PATTERN = Pattern.compile("^(-[\\d]{1,5}#.*?)]", Pattern.DOTALL | Pattern.MULTILINE);
  
  public javavm_status(ChecksEngine engine) {
     super(engine);


     PDBCompatible = true;
     fixable = false;
     minIncVersion = Constants.NONE;
     maxExcVersion = Constants.NONE;
     introducedInRelease = Version.V18;
     stage = Stage.PRECHECKS;
     severity = Severity.ERROR;
     }

  @Override
  public Action checkCode(String oh, String conName) throws InterruptedException {
    // Runs are serialized on the shared uc object, so concurrent checks that lock the same config
    // cannot overlap this one.
    synchronized (uc){
      return checkCodeMain(oh,conName);
    }
  }

  private Action checkCodeMain(String oh, String conName) {
    String checkCode;

    checkCode = engine.assemble(
       "DECLARE",
       "  javavm      VARCHAR2(20):='ok';",
       "  error       VARCHAR2(20);",
       "  message     VARCHAR2(1000);",
       "BEGIN",
       "  ",
       "    IF sys.dbms_registry.is_loaded('JAVAVM') IS NOT NULL THEN",
       "        BEGIN",
       "            EXECUTE IMMEDIATE 'declare junk varchar2(10):=dbms_java.longname(''foo''); begin null; end;';",
       "        EXCEPTION",
       "            WHEN OTHERS THEN ",
       "                javavm  := 'notok'; ",
       "                error   := SQLCODE;",
       "                message := SQLERRM;",
       "        END;",
       "    END IF;",
       "  ",
       "    if (javavm='ok') then",
       "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
       "    ELSE",
       "      DBMS_OUTPUT.PUT_LINE(error||'#'||message);",
       "    end if;",
       "END;",
       "/");

    final List<String> result;
    try {
      // On SQLException, a code#message found in the error text is returned through
      // reportedOraMsg, which hasCheckReportedError sets just before. Otherwise a fixed
      // not-connected result is reported.
      result = sql.quickSQL(conName, checkCode);
    } catch (SQLException e) {
      if(hasCheckReportedError(e.getMessage())){
        return Action.newJavaResult(reportedOraMsg);
      }
      return Action.newJavaResult("ORA-03114#not connected to ORACLE");
    }

    // Only the first output line is used, and it is returned as is whether or not it is SUCCESS;
    // no output at all yields FAILURE.
    if (result.size() != 0) {
      if (result.get(0).equals("SUCCESS")) {
        return Action.newJavaResult(result.get(0));
      } else {
        return Action.newJavaResult(result.get(0));
      }
    }
    return Action.newJavaResult("FAILURE");
  }
  private boolean hasCheckReportedError(String errorStr) {
    final Matcher m = FAILED_CHECK_PATTERN.matcher(errorStr);
    if (m.find()) {
      reportedOraMsg = m.group(1).trim();
      return true;
    }
    return false;
  }
}
