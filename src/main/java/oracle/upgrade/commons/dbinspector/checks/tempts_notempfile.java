/*
 * Checks that the temporary tablespace of SYS, or the tablespace group it names, has temp files,
 * and adds one when it has none. checkCode runs a chain of single-value queries through
 * sql.quickSQL. Each answer decides the next query, ending in SUCCESS or a report of the affected
 * names. The fixup first reads the SYS temporary tablespace and its group status again from
 * SYS.TS$. It then asks getTmpTSLocation for a new file path next to the SYSTEM tablespace and
 * getTmpTSName for a name not already listed. It either adds a tempfile or creates a new temporary
 * tablespace in the group, and executes that statement directly.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * <p>
 * If TEMP tablespace of SYS is tablespace without files, the upgrade will fail.
 *
 */
@CheckInfo(contact = "devuser3", fixable = true, lastModified = "02/28/19")
public class tempts_notempfile extends Check {

    /**
     * Constructor for the Pre_upgrade check: tempts_notempfile.
     *
     * @param engine Reference to the Check engine.
     */
    public tempts_notempfile(ChecksEngine engine) {
        // The check applies to PDBs, has no version bounds, is fixable, and fails with ERROR
        // during PRECHECKS.
        super(engine);
        this.PDBCompatible = true;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    /**
     * Checks whether the temporary tablespace of SYS has temp files.
     *
     * @return "SUCCESS", or the tablespace names without temp files.
     */
    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // valid_scenario holds "YES" or "NO". The decision is kept as text and tested once at the
        // end.
        String valid_scenario = "";
        String deftmpts = "";
        //this query gets the name of the temporary tablespace(s) of SYS
        String query = "SELECT TEMPORARY_TABLESPACE "
                + "    FROM SYS.DBA_USERS A "
                + "    WHERE UPPER(USERNAME)='SYS';";
        // Only the first row is used; the result is the name compared against group names in the
        // next query.
        deftmpts = sql.quickSQL(conName, query).get(0);
        String deftsisgroup = ""; //tells whether the sys tablespace is a group or not
        // this query tells us whether the temporary tablespace(s) is part of a group
        query = "SELECT DECODE(COUNT(1), 0,'NO','YES') "
                + "   FROM SYS.DBA_TABLESPACE_GROUPS "
                + "   WHERE GROUP_NAME='" + deftmpts + "';";
        // DECODE turns the match count into YES or NO, so the comparison below is an exact string
        // test.
        deftsisgroup = sql.quickSQL(conName, query).get(0);
        if (deftsisgroup.equals("YES")) {
            // Joins members to DBA_TEMP_FILES without a status filter, so any temp file of any
            // member counts, online or not.
            query = "SELECT COUNT(A.TABLESPACE_NAME) "
                    + "        FROM SYS.DBA_TABLESPACE_GROUPS A JOIN SYS.DBA_TEMP_FILES B "
                    + "       ON(A.TABLESPACE_NAME=B.TABLESPACE_NAME) "
                    + "       WHERE A.GROUP_NAME='" + deftmpts + "';";
            String groupts = sql.quickSQL(conName, query).get(0);
            // A count of zero means no member of the group has a single temp file.
            if (groupts.equals("0")) {
                valid_scenario = "NO";
                StringBuilder t_deftmpts = new StringBuilder();
                // The report starts with a header line. One line follows per member, group name
                // then tablespace name separated by a space, each ended with the platform line
                // separator.
                t_deftmpts.append("GROUP_NAME       TABLESPACE_NAME")
                        .append(System.getProperty("line.separator"));
                //this query tells which tablespace (and which group) the sys 
                //tablespace(s) is(are) part of
                query = " SELECT TABLESPACE_NAME FROM SYS.DBA_TABLESPACE_GROUPS "
                        + "WHERE GROUP_NAME='" + deftmpts + "';";
                List<String> p_tablespace_names = sql.quickSQL(conName, query);
                for (String tablespaceName : p_tablespace_names) {
                    t_deftmpts.append(deftmpts).append(" ")
                            .append(tablespaceName).append(System.getProperty("line.separator"));
                }
                // deftmpts is overwritten with the report, so the failure result below carries the
                // table instead of the bare name.
                deftmpts = t_deftmpts.toString();
            } else {
                valid_scenario = "YES";
            }
        } else {
            // For a tablespace outside any group, its own temp files are counted directly.
            query = "SELECT COUNT(TABLESPACE_NAME) "
                    + "       FROM SYS.DBA_TEMP_FILES "
                    + "       WHERE TABLESPACE_NAME='" + deftmpts + "';";
            String inv_ts = sql.quickSQL(conName, query).get(0);
            // Integer.valueOf parses the count text; any count above zero passes.
            if (Integer.valueOf(inv_ts) > 0) {
                valid_scenario = "YES";
            } else {
                valid_scenario = "NO";
            }
        }
        if (valid_scenario.equals("YES")) {
            return Action.newJavaResult("SUCCESS");
        }
        // On failure the result is either the single tablespace name or the group report built
        // above.
        return Action.newJavaResult(deftmpts);
    }

    /**
     * Adds a temp file, located next to the SYSTEM tablespace, to the temporary
     * tablespace of SYS, or creates a new temporary tablespace in its group
     * when that tablespace is a tablespace group.
     *
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws IOException, SQLException {
        // Without run, nothing is queried or executed and only the Java fix action is returned.
        if (run) {
            // The minimum size is given in bytes and is used both for the space check and for the
            // file size.
            long mintemp_ts = 75000000;
            // Integer division turns 75000000 bytes into 75, so the size text is "75M".
            String ttssize = (mintemp_ts / 1000000) + "M";
            // Reads the temporary tablespace name of SYS from the SYS.* base tables instead of
            // DBA_USERS. The first row is taken.
            String query = engine.assemble(
                    "SELECT TTS.NAME TEMPORARY_TABLESPACE",
                    "FROM SYS.USER$ U LEFT OUTER JOIN SYS.RESOURCE_GROUP_MAPPING$ CGM",
                    "       ON (CGM.ATTRIBUTE = 'ORACLE_USER' AND CGM.STATUS = 'ACTIVE' AND",
                    "      CGM.VALUE = U.NAME),",
                    "       SYS.TS$ DTS, SYS.TS$ TTS, SYS.PROFNAME$ P,",
                    "       SYS.USER_ASTATUS_MAP M, SYS.PROFILE$ PR, SYS.PROFILE$ DP",
                    "WHERE U.DATATS# = DTS.TS#",
                    "       AND U.RESOURCE$ = P.PROFILE#",
                    "       AND U.TEMPTS# = TTS.TS#",
                    "       AND ((U.ASTATUS = M.STATUS#) OR",
                    "       (U.ASTATUS = (M.STATUS# + 16 - BITAND(M.STATUS#, 16))))",
                    "       AND U.TYPE# = 1",
                    "       AND U.RESOURCE$ = PR.PROFILE#",
                    "       AND DP.PROFILE# = 0",
                    "       AND DP.TYPE#=1",
                    "       AND DP.RESOURCE#=1",
                    "       AND PR.TYPE# = 1",
                    "       AND PR.RESOURCE# = 1",
                    "AND UPPER(U.NAME) = 'SYS';");
            String deftmpts = sql.quickSQL(conName, query).get(0);
            String deftsisgroup = "";
            // Group status here comes from SYS.TS$ rather than DBA_TABLESPACE_GROUPS. The count
            // covers tablespaces whose DFLMAXEXT equals the number of the tablespace named
            // DEFTMPTS, with flag bit 1024 set and ONLINE$ not 3.
            String query1 =
                    "SELECT DECODE(COUNT(ts2.name), 0,'NO','YES') \n"
                    + "FROM SYS.TS$ TS, SYS.TS$ TS2                 \n"
                    + "WHERE TS.ONLINE$ != 3                        \n"
                    + "AND BITAND(TS.FLAGS,1024) = 1024             \n"
                    + "AND TS.DFLMAXEXT  = TS2.TS#                  \n"
                    + "AND TS2.NAME = 'DEFTMPTS';";
            // The placeholder DEFTMPTS is replaced by the real name before the query runs; the
            // answer is YES or NO.
            deftsisgroup = sql.quickSQL(conName, query1.replace("DEFTMPTS", deftmpts)).get(0);
            String statement;
            // Path of the new temp file
            String targetPath = getTmpTSLocation(conName, mintemp_ts);
            String autoUpgTSName = this.getTmpTSName(conName);
            // For a group, a new temporary tablespace is created with the chosen name and placed
            // in the group named deftmpts. Otherwise a tempfile is added to the existing
            // tablespace.
            if (deftsisgroup.equals("YES")) {
                statement = "CREATE TEMPORARY TABLESPACE NEWTMPTS TEMPFILE 'TEMPFILELOCATION' SIZE TMPTSSIZEMB TABLESPACE GROUP TEMPGRPQ;";
                statement = statement.replace("NEWTMPTS", autoUpgTSName);
                statement = statement.replace("TEMPFILELOCATION", targetPath);
                statement = statement.replace("TMPTSSIZEMB", ttssize);
                statement = statement.replace("TEMPGRPQ", deftmpts);
            } else {
                // Placeholders are replaced one by one. For a tablespace TEMP, the result is ALTER
                // TABLESPACE TEMP ADD TEMPFILE '<path>' SIZE 75M AUTOEXTEND ON;.
                statement = "ALTER TABLESPACE TEMPTSNAME ADD TEMPFILE "
                        + "'TEMPFILELOCATION' SIZE TMPTSSIZEMB AUTOEXTEND ON;";
                statement = statement.replace("TEMPTSNAME", deftmpts);
                statement = statement.replace("TEMPFILELOCATION", targetPath);
                statement = statement.replace("TMPTSSIZEMB", ttssize);
            }
            // Logs the new file path, its size and the container before the statement runs.
            this.engine.getAutoUpgLogger().info("adding new temp file "
                    + targetPath + " of " + ttssize + " MB to " + conName
                    + " as part of an automated fixup, "
                    + " ensure you review the space left in the machine"
                    + " to perform any custom adjustment once the upgrade finished");
            // The DDL runs here through quickSQL, which can throw SQLException.
            this.sql.quickSQL(conName, statement);
        }
        // The returned action signals a Java-side fix; the work, if any, has already been done
        // above.
        return Action.newJavaFix();
    }

    /**
     * Finds the directory of the SYSTEM tablespace and a free temp file name in it.
     *
     * @param conName for non-CDB same as the DB name
     * @param mintemp_ts minimum free space required, in bytes
     * @return the path of a not yet existing temp file in the directory of the system tablespace
     * @throws SQLException
     * @throws IOException if there is not enough space in the directory
     */
    private String getTmpTSLocation(String conName, long mintemp_ts) throws SQLException, IOException {
        String query;
        // Both branches look up data files of the SYSTEM tablespace from base tables. The CDB form
        // filters the file entries by con_id, taking rows with no con_id or the current
        // container's ID.
        if (engine.getUpgradeConfig().isCdb()) {
            query = engine.assemble(
                    "SELECT DBADF.FILE_NAME",
                    "FROM (",
                    "   select v.name FILE_NAME, ts.name TABLESPACE_NAME",
                    "   from sys.file$ f, sys.ts$ ts, sys.v$dbfile v,",
                    "        (select * from sys.x$kccfe",
                    "         where (con_id is NULL or con_id = sys_context('USERENV', 'CON_ID'))) fe",
                    "   where v.file# = f.file#",
                    "     and f.spare1 is NULL",
                    "     and f.ts# = ts.ts#",
                    "     and fe.fenum = f.file#",
                    "   union all",
                    "   select",
                    "          v.name, ts.name",
                    "   from sys.v$dbfile v, sys.file$ f, sys.x$ktfbhc hc, sys.ts$ ts,",
                    "        (select * from sys.x$kccfe",
                    "         where (con_id is NULL or con_id = sys_context('USERENV', 'CON_ID'))) fe",
                    "   where v.file# = f.file#",
                    "     and f.spare1 is NOT NULL",
                    "     and v.file# = hc.ktfbhcafno",
                    "     and hc.ktfbhctsn = ts.ts#",
                    "     and fe.fenum = f.file#",
                    "   ) DBADF --DBA_DATA_FILES ",
                    "WHERE UPPER(DBADF.TABLESPACE_NAME)='SYSTEM'",
                    "AND ROWNUM = 1;"
            );

        } else {
            query = engine.assemble(
                    "select v.name-- FILE_NAME",
                    "from sys.file$ f, sys.ts$ ts, sys.v$dbfile v, sys.x$kccfe fe",
                    "where v.file# = f.file#",
                    "  and f.spare1 is NULL",
                    "  and f.ts# = ts.ts#",
                    "  and fe.fenum = f.file#",
                    "  and UPPER(ts.name)='SYSTEM'",
                    "union all",
                    "select v.name",
                    "from sys.v$dbfile v, sys.file$ f, sys.x$ktfbhc hc, sys.ts$ ts, sys.x$kccfe fe",
                    "where v.file# = f.file#",
                    "  and f.spare1 is NOT NULL",
                    "  and v.file# = hc.ktfbhcafno",
                    "  and hc.ktfbhctsn = ts.ts#",
                    "  and fe.fenum = f.file#",
                    "  and ROWNUM = 1",
                    "  and UPPER(ts.name)='SYSTEM';"
            );
        }
        // Only the first file name is used; it fixes the directory of the new temp file.
        String systemTS = sql.quickSQL(conName, query).get(0);
        // Cuts the path at its last File.separator. For example, /data/db/system01.dbf gives
        // /data/db.
        String targetPath = systemTS.substring(0, systemTS.lastIndexOf(File.separator));
        // Free space of that directory, compared in bytes against the required minimum.
        long amount = Utilities.getUsableSpace(engine.getUpgradeConfig().getDbName(), targetPath, sql, logger);
        // Equal space also fails. Exactly 75000000 usable bytes throws, because more than the
        // minimum is required.
        if (amount <= mintemp_ts) { // 75M as bytes
            throw new IOException("Not enough space in " + targetPath + " to allocate "
                    + mintemp_ts + " bytes required to create a temp ts for the upgrade");
        }
        // Adding the separator here lets each candidate file name be appended directly.
        targetPath += File.separator;
        // Tries aupgtemp00.dbf, aupgtemp01.dbf and onward up to aupgtemp0999.dbf. It keeps the
        // first name for which no file exists, as seen through java.io.File from the machine
        // running this code.
        for (int i = 0; i < 1000; i++) {
            String tmp = "aupgtemp0" + i + ".dbf";
            if (!new File(targetPath + tmp).exists()) {
                targetPath += tmp;
                break;
            }
        }
        return targetPath;
    }

    /**
     * Picks the name of the temporary tablespace created by the fixup.
     *
     * @param conName container to query
     */
    private String getTmpTSName(String conName) throws SQLException {
        String query;
        // The query returns, in upper case, the names of the tablespaces that own temp files. The
        // CDB form limits rows to those with no con_id or the current container's ID.
        if (engine.getUpgradeConfig().isCdb()) {
            query = engine.assemble(
                    "SELECT /*+ ordered use_nl(hc) */",
                    "       upper(ts.name) TABLESPACE_NAME",
                    "from sys.x$kccfn v, sys.x$ktfthc hc, sys.ts$ ts,",
                    "     (select * from  sys.x$kcctf",
                    "      where (con_id is NULL or con_id = sys_context('USERENV', 'CON_ID'))) tf",
                    "where v.fntyp = 7 and v.fnnam is not null",
                    "  and v.fnfno = hc.ktfthctfno",
                    "  and hc.ktfthctsn = ts.ts#",
                    "  and v.fnfno = tf.tfnum",
                    "  and tf.tffnh = v.fnnum",
                    "  and tf.tfdup != 0",
                    "  and bitand(tf.tfsta, 32) <> 32;"
            );
        } else {
            query = engine.assemble(
                    "select /*+ ordered use_nl(hc) */",
                    "       upper(ts.name)",
                    "from sys.x$kccfn v, sys.x$ktfthc hc, sys.ts$ ts, sys.x$kcctf tf",
                    "where v.fntyp = 7 and v.fnnam is not null",
                    "  and v.fnfno = hc.ktfthctfno",
                    "  and hc.ktfthctsn = ts.ts#",
                    "  and v.fnfno = tf.tfnum",
                    "  and tf.tffnh = v.fnnum",
                    "  and tf.tfdup != 0",
                    "  and bitand(tf.tfsta, 32) <> 32;"
            );
        }
        List<String> tempts = sql.quickSQL(conName, query);
        int idx = 0;
        // The name is compared against that list exactly, so it is written in upper case to match.
        String autoUpgTSName = "AUPGTEMP0";
        // The post-increment means the second try reuses index 0. AUPGTEMP0 is tried first, then
        // AUPGTEMP00, AUPGTEMP01 and so on until a name is not in the list.
        while (tempts.contains(autoUpgTSName)) {
            autoUpgTSName = "AUPGTEMP0" + (idx++);
        }
        // The chosen name is free only with respect to this list of tablespaces holding temp
        // files.
        return autoUpgTSName;
    }
}
