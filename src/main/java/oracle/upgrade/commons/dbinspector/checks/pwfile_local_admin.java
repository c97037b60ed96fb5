package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Oracle Database pwfile_local_admin check.
 *
 * Check if there are PDB users used for local administration that are going to
 * to be converted to NO AUTHENTICATION users.
 *
 * This is done by checking if there are users what's account status is LOCKED,
 * i.e. bitand(astatus,4) = 4 or bitand(astatus,8) = 8 and PASSWORD EXPIRED,
 * i.e. bitand(astatus,1) = 1 or bitand(astatus,2) = 2 and are contained in
 * v$pwfile_users, i.e. they are being used in orapwd file for local
 * administration.
 */
@CheckInfo(contact = "jdoe", fixable = false, lastModified = "01/17/20")
public class pwfile_local_admin extends Check {

    /**
     * Constructor.
     *
     * @param engine ChecksEngine that will run the check.
     */
    public pwfile_local_admin(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Version.V12101;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V21;
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Function describing code to run.
     *
     * @param oh Database home running the code.
     * @param conName Container name where the code will run.
     * @return SUCCESS in case pwfile_local_admin is successful /
     * FAILURE otherwise.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        //Return SUCCESS or FAILURE
        String checkCode = engine.assemble("DECLARE",
                "  local_admin_cnt    NUMBER := 0;",
                "BEGIN",
                "  IF (DB_IS_CDB = TRUE) THEN",
                "",
                "    -- Following query checks whether there are any PDB local administrative",
                "    -- users who's account status is LOCKED, PASSOWRD EXPIRED and are being",
                "    -- altered to NO AUTHENTICATION user. this query is similar to the query",
                "    -- run in catupend.sql during database upgrade",
                "    EXECUTE IMMEDIATE",
                "      'select count(*) from v$pwfile_users where con_id > 1 and username in (SELECT distinct name",
                "       FROM SYS.user$ u",
                "       WHERE (u.type#  = 1) AND",
                "     (bitand(u.astatus, 65536) != 65536) AND",
                "     (((bitand(u.astatus,1) = 1) OR (bitand(u.astatus,2) = 2)) AND",
                "     ((bitand(u.astatus,4) = 4) OR (bitand(u.astatus,8) = 8)))",
                "        AND u.name IN (''ANONYMOUS'',",
                "                       ''APPQOSSYS'',",
                "                       ''AUDSYS'',",
                "                       ''DBSFWUSER'',",
                "                       ''DBSNMP'',",
                "                       ''DGPDB_INT'',",
                "                       ''DIP'',",
                "                       ''DVF'',",
                "                       ''DVSYS'',",
                "                       ''GGSYS'',",
                "                       ''GSMADMIN_INTERNAL'',",
                "                       ''GSMCATUSER'',",
                "                       ''GSMROOTUSER'',",
                "                       ''GSMUSER'',",
                "                       ''LBACSYS'',",
                "                       ''OJVMSYS'',",
                "                       ''OLAPSYS'',",
                "                       ''ORACLE_OCM'',",
                "                       ''ORDDATA'',",
                "                       ''ORDPLUGINS'',",
                "                       ''ORDSYS'',",
                "                       ''OUTLN'',",
                "                       ''REMOTE_SCHEDULER_AGENT'',",
                "                       ''SI_INFORMTN_SCHEMA'',",
                "                       ''SYS$UMF'',",
                "                       ''SYSBACKUP'',",
                "                       ''SYSDG'',",
                "                       ''SYSKM'',",
                "                       ''WMSYS'',",
                "                       ''XDB''))' INTO local_admin_cnt;",
                "    IF local_admin_cnt > 0 THEN",
                "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "      RETURN;",
                "    END IF;",
                "  END IF;",
                "",
                "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

}
