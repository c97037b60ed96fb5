/*
 * Builds a PL/SQL script that reports user directory objects affected by symbolic links, and hands
 * it back for execution instead of running it. The script compares the two version tokens
 * 'DB_VERSION_4_DOTS' and 'C_ORACLE_HIGH_VERSION_4_DOTS' as plain string literals and takes one of
 * two paths. When they match, it asks sys.dbms_utility.directory_has_symlink about each
 * non-Oracle-maintained directory and prints 'dir_symlinks' or 'SUCCESS'. Otherwise it cannot test
 * for links, so it prints every non-excluded directory as a count and list. All results are single
 * DBMS_OUTPUT lines.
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
public class dir_symlinks extends Check {

  /**
   * The version window runs from Constants.NONE up to Version.V18 as maxExcVersion, and the stage
   * is POSTCHECKS. The severity is only WARNING, so a hit is advisory.
   */
  public dir_symlinks(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion    = Constants.NONE;
    maxExcVersion    = Version.V18;
    introducedInRelease = Version.V184;
    stage = Stage.POSTCHECKS;
    severity = Severity.WARNING;
  } 

  @Override
  public Action checkCode(String oh, String conName) {
    // In the first branch, the inner block is dynamic and binds :exists IN OUT to symlink_exists,
    // which lets it set the outer variable. EXIT stops at the first directory with a link, so the
    // output only says that one exists, not which. In the second branch, each name is appended
    // with ', ' and the last two characters are then cut. For example, directories A and B give
    // 'A, B, ', which becomes '2#A, B'. If dirlist passes 4000 characters, VALUE_ERROR prints the
    // count and the last 21 characters of whatever was gathered.
    String checkCode = engine.assemble("declare",
    "  symlink_exists NUMBER :=0;",
    "  dircnt         NUMBER :=0;",
    "  dirlist        VARCHAR2(4000) := '';",
    "BEGIN",
    "  IF 'DB_VERSION_4_DOTS' = 'C_ORACLE_HIGH_VERSION_4_DOTS' THEN",
    "     -- Perform post-upgrade check with dbms_utility",
    "     -- Use execute immediate for pre-12c releases (no oracle_maintained)",
    "     EXECUTE IMMEDIATE",
    "    q'[DECLARE",
    "         link_exists NUMBER;",
    "       BEGIN ",
    "         FOR dir IN (SELECT directory_name ",
    "                   FROM sys.dba_directories d, sys.dba_objects o",
    "                   WHERE o.oracle_maintained = 'N' ",
    "                   AND o.object_name = d.directory_name",
    "                   AND o.object_type = 'DIRECTORY'",
    "                   AND directory_name NOT IN  ",
    "                   -- exclude Oracle directories that may not be tagged OM",
    "                       ('DATA_PUMP_DIR','JAVA$JOX$CUJS$DIRECTORY$',",
    "                        'OPATCH_INST_DIR','OPATCH_LOG_DIR','OPATCH_SCRIPT_DIR',",
    "                        'ORACLE_BASE','ORACLE_HOME',",
    "                        'ORACLE_OCM_CONFIG_DIR','ORACLE_OCM_CONFIG_DIR2',",
    "                        'ORA_DBMS_FCP_ADMINDIR','ORA_DBMS_FCP_LOGDIR',",
    "                        'PREUPGRADE_DIR','SDO_DIR_ADMIN','SDO_DIR_WORK',",
    "                        'XMLDIR','XSDDIR')) LOOP",
    "          SELECT sys.dbms_utility.directory_has_symlink(dir.directory_name) ",
    "          INTO link_exists FROM sys.dual;",
    "          IF link_exists = 1 THEN ",
    "             :exists := 1;",
    "             EXIT;",
    "           END IF;",
    "         END LOOP;",
    "   ",
    "        END;]' USING IN OUT symlink_exists;",
    "      IF symlink_exists = 1 THEN",
    "         dbms_output.put_line('dir_symlinks'); -- a directory with symlinks was found",
    "      ELSE",
    "         dbms_output.put_line('SUCCESS'); -- no directories with symlinks found",
    "      END IF;",
    "  ELSE",
    "     -- Perform pre-upgrade check without dbms_utility",
    "     FOR dir IN (SELECT directory_name FROM sys.dba_directories",
    "                 WHERE directory_name NOT IN  -- exclude Oracle directories",
    "                       ('DATA_PUMP_DIR','JAVA$JOX$CUJS$DIRECTORY$',",
    "                        'OPATCH_INST_DIR','OPATCH_LOG_DIR','OPATCH_SCRIPT_DIR',",
    "                        'ORACLE_BASE','ORACLE_HOME',",
    "                        'ORACLE_OCM_CONFIG_DIR','ORACLE_OCM_CONFIG_DIR2',",
    "                        'ORA_DBMS_FCP_ADMINDIR','ORA_DBMS_FCP_LOGDIR',",
    "                        'XMLDIR','XSDDIR')",
    "                   ORDER BY directory_name) LOOP",
    "        dircnt:=dircnt+1;",
    "        dirlist := dirlist || dir.directory_name || ', ';",
    "     END LOOP;",
    " ",
    "     IF dircnt = 0 THEN  -- no USER directories",
    "        dbms_output.put_line('SUCCESS');",
    "     ELSE",
    "        dirlist := substr(dirlist,1,length(dirlist) - 2);  -- remove last comma",
    "        dbms_output.put_line(dircnt||'#'||dirlist);",
    "     END IF;",
    "  END IF;",
    "EXCEPTION",
    "     WHEN VALUE_ERROR THEN -- filled up dirlist string, so just show what is there",
    "                dbms_output.put_line(dircnt||'#'||substr(dirlist,length(dirlist)-20)||' (incomplete list)');",
    "END;",
    "/"); 
    // Returns the script as a PL/SQL action, so its printed line becomes the check's output.
    return Action.newPlSqlAction(checkCode);
  }
}
