/*
 * Precheck that calls sys.dbms_utility.directory_has_symlink on every directory, with no exclusion
 * list, and prints the number and names of those that contain symbolic links. The call is made
 * through EXECUTE IMMEDIATE, so the block still compiles where the function is absent. The
 * resulting ORA-00904 is then caught by name and turned into 'SUCCESS'.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
  contact="dev1",
  fixable=false,
  lastModified="07/24/18"
)
public class dir_symlinks_exist extends Check {

  /**
   * This runs in PRECHECKS with an upper bound of Version.V19, unlike the post-upgrade
   * dir_symlinks check.
   */
  public dir_symlinks_exist(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion    = Constants.NONE;
    maxExcVersion    = Version.V19;
    introducedInRelease = Version.V184;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  } 

  @Override
  public Action checkCode(String oh, String conName) {
    // The trailing ', ' is replaced by a period. For example, X and Y give '2#X, Y.'. In the
    // VALUE_ERROR handler, NULL || '#' yields just '#' in Oracle, so the overflow line has no
    // count before the separator.
    String checkCode = engine.assemble("DECLARE",
    "  dircnt         PLS_INTEGER    :=0;",
    "  dirlist        VARCHAR2(4000) := '';",
    "  symlink_exists NUMBER;",
    "",
    "  function_not_installed EXCEPTION;",
    "  PRAGMA EXCEPTION_INIT(function_not_installed, -904);  ",
    "",
    "BEGIN",
    "     FOR dir IN (SELECT directory_name FROM sys.dba_directories) LOOP",
    "        EXECUTE IMMEDIATE ",
    "           'SELECT sys.dbms_utility.directory_has_symlink(:dirname)",
    "            FROM sys.dual'         ",
    "        INTO symlink_exists USING IN dir.directory_name;",
    "        IF symlink_exists = 1 THEN",
    "           dircnt:=dircnt+1;",
    "           dirlist := dirlist || dir.directory_name || ', ';",
    "        END IF;",
    "     END LOOP;",
    "",
    "     IF dircnt = 0 THEN  -- no directories with symlinks",
    "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
    "     ELSE",
    "        dirlist := substr(dirlist,1,length(dirlist) - 2) || '.';  -- remove last comma",
    "        DBMS_OUTPUT.PUT_LINE(dircnt || '#' || dirlist);",
    "     END IF;",
    "",
    "EXCEPTION",
    "",
    "     WHEN VALUE_ERROR THEN -- filled up dirlist string, so just show what is there",
    "        DBMS_OUTPUT.PUT_LINE(NULL || '#' || dirlist ||  ' (incomplete list)'); ",
    "",
    "     WHEN function_not_installed THEN ",
    "         -- the dbms_utility function has not been backported, so POST check will be used.",
    "         DBMS_OUTPUT.PUT_LINE('SUCCESS');",
    "",
    "END;",
    "/"); 
    // The assembled block is returned unexecuted, wrapped as a PL/SQL action.
    return Action.newPlSqlAction(checkCode);
  }
}
