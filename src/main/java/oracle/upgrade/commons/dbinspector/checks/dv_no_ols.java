/*
 * Precheck that fails when the DVSYS account exists but LBACSYS does not. On failure it prints a
 * documentation reference about installing Oracle Label Security instead of 'SUCCESS'. The
 * reference chooses the section number and the version token from a text comparison of
 * 'DB_VERSION_1_DOT' with '18.0'.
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
  contact = "dev5",
  fixable = false,
  lastModified="09/12/2019"
)
public class dv_no_ols extends Check {

  public dv_no_ols(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable=false;
    minIncVersion=Constants.NONE;
    maxExcVersion=Constants.NONE;
    introducedInRelease=Version.V21;
    stage=Stage.PRECHECKS;
    severity=Severity.ERROR;
  } 

  @Override
  public Action checkCode(String oh, String conName) {

    // When the condition is false, the dynamic SELECT returns no row and raises NO_DATA_FOUND.
    // WHEN OTHERS absorbs that and any other error, leaving is_lbacsys_missing at 0, which gives
    // 'SUCCESS'. The version test compares strings, not numbers, and picks Section 15 or Section
    // 12. The return after printing the document name keeps the final 'SUCCESS' from also being
    // printed.
    String checkCode = engine.assemble(
    "DECLARE",
    "  is_lbacsys_missing NUMBER := 0;",
    "  doc_name           VARCHAR2(140) := ''; -- holds the name of the doc that",
    "                                          -- points to the section on",
    "                                          -- installing Oracle Label Security",
    "",    
    "BEGIN",
    "  BEGIN",
    "      EXECUTE IMMEDIATE",
    "      'SELECT 1 FROM sys.dual WHERE",
    "         (SELECT COUNT(*) FROM user$ where name = ''LBACSYS'') = 0 and",
    "         (SELECT COUNT(*) FROM user$ where name = ''DVSYS'') = 1'",
    "       INTO is_lbacsys_missing;",
    "  EXCEPTION",
    "  WHEN OTHERS THEN NULL;", 
    "  END;",
    "",
    "  IF (is_lbacsys_missing = 1) THEN",    
    "    IF ('DB_VERSION_1_DOT'>='18.0') THEN",
    "      doc_name := 'DB_VERSION_1_DOT' ||",
    "            ' Oracle Label Security Administrator Guide,' ||",
    "            ' Section 15: Performing DBA Functions Under Oracle Label Security';",
    "    ELSE",
    "      doc_name := 'DB_VERSION_3_DOTS' ||",
    "            ' Oracle Label Security Administrator Guide,' ||",
    "            ' Section 12: Performing DBA Functions Under Oracle Label Security';",
    "    END IF;",  
    "",
    "    DBMS_OUTPUT.PUT_LINE(doc_name);",
    "    return;",
    "  END IF;",
    "",
    "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
    "END dv_no_ols_check;",
    "/"
    );
   
    // The script is returned as a PL/SQL action for execution elsewhere.
    return Action.newPlSqlAction(checkCode);
  }
}
