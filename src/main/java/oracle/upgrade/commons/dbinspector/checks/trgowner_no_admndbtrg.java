/*
 * Detects owners of database-level triggers who lack the ADMINISTER DATABASE TRIGGER system
 * privilege, and grants it to them as the fix. Both methods return PL/SQL blocks assembled by the
 * engine instead of querying directly, and both report through a printed SUCCESS or FAILURE line.
 * The constructor registers it as a fixable, PDB-compatible precheck of recommend severity.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "asmith",
    fixable = true,
    lastModified = "04/04/18")
public class trgowner_no_admndbtrg extends Check {

  public trgowner_no_admndbtrg(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Check.Severity.RECOMMEND;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
      // The count covers triggers whose base object type, with trailing blanks trimmed, is
      // DATABASE and whose owner is not a direct grantee in DBA_SYS_PRIVS; doubled quotes stand
      // for single quotes inside the dynamic SQL string. Any such trigger makes the block print
      // FAILURE.
      String checkCode = engine.assemble(
              "DECLARE",
              "    TRG_EXISTS     NUMBER := 0;",
              "    TRGADM_QUERY   VARCHAR2(300) :='';",
              "BEGIN",
              "    TRGADM_QUERY:= 'SELECT COUNT(OWNER) TRG_EXISTS FROM SYS.DBA_TRIGGERS ",
              "                    WHERE RTRIM(BASE_OBJECT_TYPE)=''DATABASE'' AND ",
              "                    OWNER NOT IN (SELECT GRANTEE FROM SYS.DBA_SYS_PRIVS ",
              "                    WHERE PRIVILEGE=''ADMINISTER DATABASE TRIGGER'')';",
              "    EXECUTE IMMEDIATE TRGADM_QUERY INTO TRG_EXISTS; ",
              "    IF TRG_EXISTS = 0 THEN" ,
              "       DBMS_OUTPUT.PUT_LINE('SUCCESS');" ,
              "    ELSE",
              "       DBMS_OUTPUT.PUT_LINE('FAILURE');" ,
              "    END IF;" ,
              "END;",
              "/");
      return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception {

    // DISTINCT grants each owner once even when it owns several database triggers. Each grant runs
    // in its own block, so a failed grant only increments error_cnt and the loop goes on; FAILURE
    // is printed if any grant failed, and SUCCESS otherwise, including when no owner needed a
    // grant.
    String fixCode = engine.assemble(
            "DECLARE",
            "    error_cnt NUMBER :=0;",
            "    CURSOR c_grant IS",
            "        SELECT distinct OWNER as grant_to_owner",
            "        FROM SYS.DBA_TRIGGERS",
            "        WHERE RTRIM(BASE_OBJECT_TYPE)='DATABASE'",
            "          AND OWNER NOT IN  (SELECT GRANTEE FROM SYS.DBA_SYS_PRIVS WHERE PRIVILEGE='ADMINISTER DATABASE TRIGGER');",
            "BEGIN",
            "    FOR owng IN c_grant LOOP",
            " \tBEGIN",
            " \t  EXECUTE IMMEDIATE 'GRANT ADMINISTER DATABASE TRIGGER TO '|| owng.grant_to_owner;",
            " \t  EXCEPTION WHEN OTHERS THEN",
            " \t\terror_cnt:= error_cnt + 1;",
            " \tEND;",
            "    END LOOP;",
            "",
            "    IF (error_cnt=0) THEN",
            "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "    ELSE",
            "        DBMS_OUTPUT.PUT_LINE('FAILURE');",
            "    END IF;",
            " END trgowner_no_admndbtrg_fixup;",
            "/"
    );
    return Action.newPlSqlAction(fixCode);
  }
}
