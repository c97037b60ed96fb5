/*
 * Produces a PL/SQL block that tests whether the database version appears in the
 * upgradable-versions list. When it does not, the block prints a '#'-separated report line
 * followed by FAILURE; when it does, it prints SUCCESS. The constructor makes this an ERROR
 * precheck for RunScope.ALL, and checkCode only assembles the text.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 *
 * Check to see if Oracle version currently supported for database upgrade.
 *
 */

@CheckInfo(contact = "asmith", // author
        fixable = false, // fixable true or false
        lastModified = "08/10/2018")
public class supported_version extends Check {

  /**
   * Called by the engine.
   *
   * @param engine
   */
  public supported_version(final ChecksEngine engine) {
    super(engine);

    PDBCompatible = false;    // Not PDB compatible
    fixable = false;  // Check has no fixup
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    removedInRelease = Version.V18;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
    runScope = RunScope.ALL;
  }

  @Override
  public Action checkCode(final String OH, final String CON_NAME) {

    final String checkCode = engine.assemble(
      "DECLARE",
      "    debug boolean := false ;",
      "    result_txt varchar2(32767) ;",
      "BEGIN",
      "    IF debug THEN",
      "        dbms_output.put_line('in supported_version_check');",
      "    END IF;",
      "",
      "    IF (instr(',C_UPGRADABLE_VERSIONS,',",
      "              ',' || 'DB_VERSION_3_DOTS' || ',') = 0) THEN",
      "        IF debug THEN",
      "            dbms_output.put_line('in supported_version_check, version not supported.');",
      "        END IF;",
      "",
      "        --",
      "        --    The database version is not supported for upgrade.",
      "        --",
      "        DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT' || '#' || " +
        "'C_UPGRADABLE_VERSIONS' || '#' || 'DB_VERSION_4_DOTS');",
      "        IF debug THEN",
      "            dbms_output.put_line('in supported_version_check, version not supported. " +
        "result_txt=' || result_txt);",
      "        END IF;",
      "",
      "        DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "    ELSE",
      "        result_txt := '';",
      "        DBMS_OUTPUT.PUT_LINE('SUCCESS') ;",
      "    END IF;",
      "END;",
      "/");
    return Action.newPlSqlAction(checkCode);
  } // checkCode

}
