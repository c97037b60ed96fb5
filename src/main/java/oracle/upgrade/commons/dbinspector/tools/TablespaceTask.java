/*
 * Works out, for one container, how much space each relevant tablespace needs for an upgrade, and
 * collects rollback-segment details when undo is not managed automatically. call() first builds
 * the names to inspect: SYSTEM, SYSAUX and each component's default tablespace. It then finds
 * SYS's temporary tablespace and the undo tablespace, and runs one large query whose '#'-joined
 * rows are parsed into sizes. For each row it adds component, queue, temporary and undo deltas,
 * pads them, converts units, lists the files and stores a Tablespace keyed by name.
 * Rollback-segment rows are appended to the rsInfos list handed in by the caller rather than to
 * the returned TablespaceUnit.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import oracle.upgrade.autoupgrade.utils.pojos.DBType;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.RSInfo;
import oracle.upgrade.commons.pojos.Tablespace;
import oracle.upgrade.commons.pojos.TablespaceFile;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.rac.ClusterwareUtils;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Runs as a Callable so one container can be inspected per task; all inputs come through the
 * constructor and every query targets conName.
 */
public class TablespaceTask implements Callable<TablespaceUnit> {
    private final Language lang = Language.getInstance();
    final String conName;
    final private ExecuteSql sql;
    final private Stage stage;
    final private UpgradeConfig uc;
    final private UpgLogger logger;
    /**
     * Container name mapped to that container's components by key; call() reads the entry for
     * conName three or more times and expects it to be present.
     */
    final private Map<String, Map<String, Component>> components;
    /**
     * Only NUM_PDBS_UPG_IN_PARALLEL is read here, and it must parse as an int whenever the undo
     * tablespace appears in the results.
     */
    final private Map<String, String> constants;
    /**
     * Output list: rollback-segment entries are added to it directly, so the caller sees them
     * without going through the returned unit.
     */
    final private List<RSInfo> rsInfos;

    public TablespaceTask(String conName, ExecuteSql sql, Stage stage, UpgradeConfig uc, UpgLogger logger, Map<String, Map<String, Component>> components, Map<String, String> constants, List<RSInfo> rsInfos) {
        this.conName = conName;
        this.sql = sql;
        this.stage = stage;
        this.uc = uc;
        this.logger = logger;
        this.components = components;
        this.constants = constants;
        this.rsInfos = rsInfos;
    }

    /**
     * Builds the size report for conName; SQLExceptions from the queries and parse errors on
     * unexpected rows propagate out of call().
     */
    @Override
    public TablespaceUnit call() throws Exception {
        // Keyed by tablespace name, or by the TMP_GROUP[...] label for a temporary tablespace
        // group; a repeated key overwrites the earlier entry.
        Map<String, Tablespace> props = new HashMap<>();

        // tbList and tbListStr are kept in step: the list answers contains() checks and the
        // builder becomes the quoted IN list, e.g. 'SYSTEM','SYSAUX','USERS'.
        List<String> tbList = new ArrayList<>();
        StringBuilder tbListStr = new StringBuilder();
        tbList.add("SYSTEM");
        tbListStr.append("'SYSTEM'");
        tbList.add("SYSAUX");
        tbListStr.append(",'").append("SYSAUX").append("'");

        //内置组件默认表空间
        Map<String, Component> tmpComponents = components.get(conName);
        // Adds each component's default tablespace once, skipping nulls and names already listed,
        // so the IN list holds no duplicates from components.
        for (String key : tmpComponents.keySet()) {
            Component tmpComp = tmpComponents.get(key);
            if (tmpComp.getDef_ts() != null && !tbList.contains(tmpComp.getDef_ts().trim())) {
                tbList.add(tmpComp.getDef_ts());
                tbListStr.append(",'").append(tmpComp.getDef_ts()).append("'");
            }
        }
        // 获取临时表空间
        String sysTempTSQuery = "SELECT TEMPORARY_TABLESPACE FROM SYS.DBA_USERS WHERE UPPER(USERNAME)='SYS';";
        // SYS's temporary tablespace name; it is spliced into the group check, the temp-file CTE
        // and nothing else here.
        String defaultTempTablespace = sql.simpleQueryNoError(conName, sysTempTSQuery);

        String undoTablespaceParamQuery = "SELECT value FROM sys.v$parameter WHERE name = 'undo_tablespace';";
        // Undo tablespace name from the instance parameter; it fills :undoTbs and selects the undo
        // branch for each row below.
        String db_undo_tbs = sql.simpleQueryNoError(conName, undoTablespaceParamQuery);
        //判断临时表空间是否在group中
        String tsGroupQuery = "SELECT DECODE(COUNT(1), 0,'NO','YES') FROM SYS.DBA_TABLESPACE_GROUPS WHERE GROUP_NAME='"
                + defaultTempTablespace + "';";
        List<String> tsGroupList = sql.quickSQL(conName, tsGroupQuery);
        // Counts as a group only when the first row is exactly "YES"; a null or empty result means
        // a plain temporary tablespace.
        boolean defaultIsGroup = tsGroupList != null && !tsGroupList.isEmpty() && tsGroupList.get(0).equals("YES");
        String tmpTSQuery;
        // For a group the CTE collapses all member temp files into one row: group name, the
        // highest member name, and summed bytes and maxbytes; rn=1 keeps a single row. Otherwise
        // it returns the tablespace's own temp files with a null group_name.
        if (defaultIsGroup) {
            tmpTSQuery = "tmp_ts_query as (  select group_name, tablespace_name, bytes, maxbytes  from (select a.group_name,               max(a.tablespace_name) over (partition by a.group_name) tablespace_name,               sum(b.bytes) over (partition by a.group_name) bytes,               sum(b.maxbytes) over (partition by a.group_name) maxbytes,               row_number() over (order by a.tablespace_name)  rn        from sys.dba_tablespace_groups a join sys.dba_temp_files b        on (a.tablespace_name = b.tablespace_name)        where a.group_name = '"
                    + defaultTempTablespace + "'       )  where rn=1  )";
        } else {
            tmpTSQuery = "tmp_ts_query as (  select null group_name, tablespace_name, bytes, maxbytes  from sys.dba_temp_files  where tablespace_name = '"
                    + defaultTempTablespace + "'  )";
        }

        //RAC CDB中如果有PDB未在所有节点上open，则不使用hint
        String hint = "";
        // May be null, in which case the hint carries MATERIALIZE without PARALLEL.
        String degree = uc.getTuneSetting(TuneSetting.QUERY_HINT_PARALLEL);
        try {
            // In a RAC CDB the hint is dropped whenever any container is not open on all nodes; if
            // that lookup throws, hint stays empty and the query still runs.
            if (uc.getRACInfo() != null && uc.getRACInfo().getDbType() == DBType.RAC && uc.isCdb()) {
                List<String> nonOpenContainers = ClusterwareUtils.getContainersNotOpenInAllNodes(uc, logger, stage);
                if (nonOpenContainers.size() > 0) {
                    hint = "";
                } else {
                    if (degree != null) {
                        hint = "/*+ MATERIALIZE PARALLEL(" + degree + ") */";
                    } else {
                        hint = "/*+ MATERIALIZE  */";
                    }
                }
            } else {
                //非RAC CDB中使用MATERIALIZE，避免多次segments计算
                if (degree != null) {
                    hint = "/*+ MATERIALIZE PARALLEL(" + degree + ") */";
                } else {
                    hint = "/*+ MATERIALIZE  */";
                }
            }
        } catch (Exception e) {
            // Only logged; the query below proceeds with whatever hint had been set, which is
            // empty if the failure came before assignment.
            logger.warn(e.getMessage(), e);
        }

        // segments sums dba_segments bytes per tablespace in c_kb units; ts_qresult joins every
        // tablespace to its data files and the temp CTE, keeping undo, listed names, queue-table
        // tablespaces and the SYS temp files. auto adds maxbytes minus bytes only for files with a
        // non-zero maxbytes, and each row comes back as
        // name#contents#temporary#localmanaged#inuse#alloc#auto#avail, where avail = alloc + auto.
        String tsQuery = "with segments as (" +
                "select " + hint + " tablespace_name, inuse from(" +
                "            select ds.tablespace_name,                    row_number() over (partition by tablespace_name order by 1)  rn,                   round(nvl(sum(ds.bytes) over (partition by ds.tablespace_name),0)/:c_kb,2) as inuse             from sys.dba_segments ds) where rn=1)," +
                tmpTSQuery + "," +
                "ts_qresult as (" +
                "    SELECT /*+ MATERIALIZE */" +
                "          nvl(dtf.group_name, dt.tablespace_name)                              as name," +
                "          dt.contents                                                          as contents," +
                "          decode(dt.contents,'TEMPORARY',1,0)                                  as temporary," +
                "          decode(dt.extent_management,'LOCAL',1,0)                             as localmanaged," +
                "          nvl(ds.inuse,0)                                                      as inuse," +
                "          nvl(round(sum(case dt.contents" +
                "                        when 'TEMPORARY' then dtf.bytes" +
                "                        else ddf.bytes end)/:c_kb, 2),0)       as alloc," +
                "           nvl(round(sum(case dt.contents" +
                "                        when 'TEMPORARY' then decode(dtf.maxbytes, 0, 0, dtf.maxbytes-dtf.bytes)" +
                "                        else decode(ddf.maxbytes, 0, 0, ddf.maxbytes-ddf.bytes) end)/:c_kb,2),0) as auto" +
                "   FROM   sys.dba_tablespaces    dt" +
                "    left join segments            ds on (dt.tablespace_name  = ds.tablespace_name)" +
                "    left join sys.dba_data_files ddf on (ddf.tablespace_name = dt.tablespace_name)" +
                "    left join tmp_ts_query       dtf on (dtf.tablespace_name = dt.tablespace_name)" +
                "    WHERE   (dt.tablespace_name in (:undoTbs, " + tbListStr.toString() + "))" +
                "    or      (dt.tablespace_name in (" +
                "  SELECT distinct T.tablespace_name" +
                "                                  FROM sys.dba_queues Q, sys.dba_tables T" +
                "                                  WHERE Q.queue_table=T.table_name AND" +
                "                                  Q.owner = T.owner))" +
                "     or      dtf.tablespace_name is not null" +
                "    group by" +
                "    nvl(dtf.group_name, dt.tablespace_name)," +
                "               dt.contents," +
                "               dt.extent_management," +
                "               ds.inuse" +
                "    )select tq.name || '#' || tq.contents || '#' || tq.temporary || '#' || tq.localmanaged || '#' ||" +
                "       tq.inuse || '#' || tq.alloc || '#' || tq.auto || '#' || (tq.alloc+tq.auto) avail from ts_qresult tq order by tq.name;";

        // Placeholders are plain text substitutions; whitespace is then collapsed to single spaces
        // so the long padded literal becomes one compact line.
        tsQuery = tsQuery.replace(":c_kb", Long.toString(Constants.c_kb));
        tsQuery = tsQuery.replace(":undoTbs", "'" + db_undo_tbs + "'");
        tsQuery = tsQuery.replaceAll("\\s+", " ");
        // Tablespace sizes are only gathered in the pre stage; in other stages props stays empty
        // but the rollback-segment part below still runs.
        List<String> tsList = stage.isPre() ? sql.quickSQL(conName, tsQuery) : Collections.emptyList();
        if (tsList != null && !tsList.isEmpty()) {
            for (String tbStr : tsList) {
                // Fields are taken by position, so each row must carry all eight '#'-separated
                // values in the order the query emits them.
                String[] atts = tbStr.split("#");
                String name = atts[0].trim();
                String contents = atts[1].trim();
                boolean isTempTbs = atts[2].trim().equalsIgnoreCase("1");
                boolean isLocallyManaged = atts[3].trim().equalsIgnoreCase("1");
                long inUse = Long.parseLong(atts[4].trim());
                long allocatedToTbs = Long.parseLong(atts[5].trim());
                long autoExtendAvail = Long.parseLong(atts[6].trim());
                long available = Long.parseLong(atts[7].trim());
                long minReqForUpgrade = 0;
                List<TablespaceFile> tsFiles = new ArrayList<>();

                // Extra space the upgrade needs in this tablespace; the branches below add to it
                // or replace it depending on the tablespace's role.
                long delta_kbytes = 0;
                // SYSTEM: every processed component adds its install size when being installed,
                // otherwise its upgrade size.
                if (name.equalsIgnoreCase("SYSTEM")) {
                    Map<String, Component> comps = components.get(conName);
                    for (String key : comps.keySet()) {
                        Component comp = comps.get(key);
                        if (comp.isProcessed()) {
                            if (comp.isInstall()) {
                                delta_kbytes += comp.getIns_sys_kbytes();
                            } else {
                                delta_kbytes += comp.getSys_kbytes();
                            }
                        }
                    }
                }

                // SYSAUX: processed components defaulting to SYSAUX or SYSTEM add the larger of
                // their SYSAUX and default-tablespace sizes, e.g. 300 and 500 add 500.
                if (name.equalsIgnoreCase("SYSAUX")) {
                    Map<String, Component> comps = components.get(conName);
                    for (String key : comps.keySet()) {
                        Component comp = comps.get(key);
                        if (comp.isProcessed()
                                && ("SYSAUX".equalsIgnoreCase(comp.getDef_ts())
                                || "SYSTEM".equalsIgnoreCase(comp.getDef_ts()))) {
                            if (comp.getSysaux_kbytes() >= comp.getDef_ts_kbytes()) {
                                delta_kbytes += comp.getSysaux_kbytes();
                            } else {
                                delta_kbytes += comp.getDef_ts_kbytes();
                            }
                        }
                    }
                }

                // Any other non-undo tablespace adds the sizes of processed components whose
                // default tablespace it is.
                if (!name.equalsIgnoreCase("SYSTEM")
                        && !name.equalsIgnoreCase("SYSAUX")
                        && !name.equalsIgnoreCase(db_undo_tbs)) {
                    Map<String, Component> comps = components.get(conName);
                    for (String key : comps.keySet()) {
                        Component comp = comps.get(key);
                        if (comp.isProcessed() && name.equalsIgnoreCase(comp.getDef_ts())) {
                            if (comp.isInstall()) {
                                delta_kbytes += comp.getIns_def_kbytes();
                            } else {
                                delta_kbytes += comp.getDef_ts_kbytes();
                            }
                        }
                    }
                }

                // Each queue whose table sits here and is owned outside the listed system schemas
                // adds 48, e.g. 3 queues add 144; the count query must return a row.
                if (!name.equalsIgnoreCase(db_undo_tbs)) {
                    String queueQuery = "SELECT count(*) " +
                            "FROM sys.dba_tables tb, sys.dba_queues q " +
                            "WHERE " + "q.queue_table = tb.table_name " +
                            "AND tb.tablespace_name ='" + name + "' " +
                            "AND tb.owner NOT IN  ('SYS','SYSTEM','MDSYS','ORDSYS','OLAPSYS','XDB','LBACSYS','CTXSYS','ODM','DMSYS', 'WKSYS','WMSYS','SYSMAN','EXFSYS');";
                    int delta_queues = Integer.parseInt(sql.quickSQL(conName, queueQuery).get(0));
                    if (delta_queues > 0) {
                        delta_kbytes += delta_queues * 48;
                    }
                }

                //临时表空间
                if (tableSpaceIsSysTemporary(name, conName)) {
                    delta_kbytes = Constants.c_temp_minsz_kb;
                }

                // A tablespace group name gets the same fixed minimum, again overwriting the
                // earlier delta.
                if (sysTempTablespaceIsAGroup(name, conName)) {
                    delta_kbytes = Constants.c_temp_minsz_kb;
                }

                //撤销表空间
                if (name.equalsIgnoreCase(db_undo_tbs)) {
                    // Undo needs a fixed minimum plus extra from SteadyUtils, multiplied by the
                    // parallel PDB count when local undo is off and that count exceeds 1, e.g. 4
                    // in parallel makes it four times larger. The delta is then minReq minus
                    // inUse, or 0 when enough is already allocated.
                    minReqForUpgrade = Constants.c_undo_minsz_kb + SteadyUtils.get_addl_undo_space(conName, sql);

                    String dbPropertyQuery = "SELECT COUNT(*) FROM DATABASE_PROPERTIES WHERE PROPERTY_NAME='LOCAL_UNDO_ENABLED' AND PROPERTY_VALUE='TRUE';";
                    int local_undo_enabled = Integer.parseInt(sql.quickSQL(conName, dbPropertyQuery).get(0));
                    int pdbs_para = Integer.parseInt(constants.get("NUM_PDBS_UPG_IN_PARALLEL"));
                    if (local_undo_enabled == 0 && pdbs_para > 1) {
                        minReqForUpgrade = minReqForUpgrade * pdbs_para;
                    }

                    if (allocatedToTbs < minReqForUpgrade) {
                        delta_kbytes = minReqForUpgrade - inUse;
                    } else {
                        delta_kbytes = 0;
                    }
                }

                // Pads the delta by 20% and rounds, e.g. 1000 becomes 1200; for undo this padding
                // does not reach minReqForUpgrade.
                delta_kbytes = Math.round(delta_kbytes * 1.2);
                long reqForUpgrade = delta_kbytes;

                // For every tablespace but undo the minimum is current use plus the padded delta,
                // and SYSAUX is raised to its floor when below it.
                if (!name.equalsIgnoreCase(db_undo_tbs)) {
                    minReqForUpgrade = inUse + reqForUpgrade;

                    // Ensure SYSAUX meets its minimum size...
                    if (name.equalsIgnoreCase("SYSAUX") && (minReqForUpgrade < Constants.c_sysaux_minsz_kb)) {
                        minReqForUpgrade = Constants.c_sysaux_minsz_kb;
                    }
                }

                // Tablespace requirements should not be fractional...
                minReqForUpgrade = (long) Math.ceil((minReqForUpgrade * 1.0) / Constants.c_kb);
                // Requirements round up, allocation rounds half up by adding 511 before integer
                // division, available rounds down after subtracting 511, and use and auto-extend
                // room are truncated, so every value is now in c_kb units.
                allocatedToTbs = (allocatedToTbs + 511) / Constants.c_kb;
                available = (available - 511) / Constants.c_kb;
                inUse = inUse / Constants.c_kb;
                reqForUpgrade = (long) Math.ceil((reqForUpgrade * 1.0) / Constants.c_kb);
                autoExtendAvail = (autoExtendAvail) / Constants.c_kb;

                long addAllocForUpgrade;
                // Shortfall against what is allocated now, never negative.
                if (minReqForUpgrade > allocatedToTbs) {
                    addAllocForUpgrade = minReqForUpgrade - allocatedToTbs;
                } else {
                    addAllocForUpgrade = 0;
                }

                long toIncrease;
                // Shortfall against allocated plus auto-extend room; zero when the tablespace can
                // already grow far enough.
                if (minReqForUpgrade <= available) {
                    toIncrease = 0L;
                } else {
                    toIncrease = minReqForUpgrade - available;
                }

                // Temporary tablespaces list temp files, others data files; a file counts as
                // auto-extending only when the flag reads "yes" in any case, so "N/A" means no.
                String dbaFilesQuery = "SELECT FILE_NAME || '#' || NVL(AUTOEXTENSIBLE, 'N/A') FROM "
                        + (isTempTbs ? "SYS.DBA_TEMP_FILES" : "SYS.DBA_DATA_FILES")
                        + " WHERE TABLESPACE_NAME ='" + name + "';";
                List<String> retListTmp = sql.quickSQL(conName, dbaFilesQuery);
                if (retListTmp != null) {
                    for (String row : retListTmp) {
                        String[] attsTmp = row.split("#");
                        String fileName = attsTmp[0].trim();
                        boolean aFileHasAutoExtendOn = attsTmp[1].trim().equalsIgnoreCase("yes");
                        tsFiles.add(new TablespaceFile(fileName, aFileHasAutoExtendOn));
                    }
                }

                // Relabelled only after all size and file queries, which need the real name; the
                // label then becomes the map key and the Tablespace name.
                if (sysTempTablespaceIsAGroup(name, conName)) {
                    name = "TMP_GROUP" + "[" + name + "]";
                }

                Tablespace tb = new Tablespace(
                        name,
                        inUse,
                        allocatedToTbs,
                        autoExtendAvail,
                        available,
                        reqForUpgrade,
                        toIncrease,
                        minReqForUpgrade,
                        addAllocForUpgrade,
                        tsFiles,
                        isTempTbs,
                        name.equalsIgnoreCase(db_undo_tbs),
                        isLocallyManaged,
                        contents);
                props.put(name, tb);
            }
        }

        //RS
        String undoManagementParamQuery = "SELECT value FROM sys.v$parameter WHERE name = 'undo_management';";
        // The parameter must return a row; only a value other than AUTO (in any case) triggers the
        // rollback-segment scan.
        String db_undo = sql.quickSQL(conName, undoManagementParamQuery).get(0);
        if (!db_undo.equalsIgnoreCase("AUTO")) {
            // Covers PUBLIC segments and SYS segments other than SYSTEM; each row is
            // name#next_extent#max_extents#status.
            String rollbackSegsQuery = "SELECT "
                    + "segment_name||'#'||next_extent||'#'||max_extents||'#'||status "
                    + "FROM SYS.dba_rollback_segs "
                    + "WHERE owner='PUBLIC' OR (owner='SYS' AND segment_name != 'SYSTEM');";
            List<String> rollbackSegsList = sql.quickSQL(conName, rollbackSegsQuery);
            if (rollbackSegsList != null && !rollbackSegsList.isEmpty()) {
                for (String rollbackSeg : rollbackSegsList) {
                    String[] items = rollbackSeg.split("#");
                    String seg_name = items[0];
                    long next_extent = Long.parseLong(items[1]);
                    long max_extents = Long.parseLong(items[2]);
                    String p_status = items[3];
                    // A failure on one segment is logged and skipped so the remaining segments are
                    // still collected.
                    try {
                        String rollbackSegmentsQuery = "SELECT tablespace_name||'#'||sum(bytes) FROM sys.dba_segments "
                                + " WHERE segment_name = '" + seg_name + "' "
                                + " AND ROWNUM = 1 "
                                + "GROUP BY tablespace_name;";
                        String segmentRow = sql.quickSQL(conName, rollbackSegmentsQuery).get(0);
                        String[] segmentCols = segmentRow.split("#");
                        String p_tsname = segmentCols[0];
                        long sum_bytes = Long.parseLong(segmentCols[1]);
                        // A segment smaller than one c_kb unit reports 1 instead of rounding down
                        // to 0; larger ones are truncated by integer division.
                        if (sum_bytes < Constants.c_kb) {
                            sum_bytes = 1;
                        } else {
                            sum_bytes = sum_bytes / Constants.c_kb;
                        }
                        // Auto-extend room left in that segment's tablespace in c_kb units,
                        // counting only files with a non-zero maxbytes.
                        String datafileQuery = "SELECT ROUND(SUM(DECODE(maxbytes, 0, 0,maxbytes-bytes)/" + Constants.c_kb + ")) "
                                + "FROM sys.dba_data_files "
                                + "WHERE tablespace_name='" + p_tsname + "';";
                        String auto = sql.quickSQL(conName, datafileQuery).get(0);
                        // next_extent is converted to c_kb units while max_extents stays a count
                        // of extents.
                        RSInfo rsInfo = new RSInfo(p_tsname, seg_name, p_status,
                                next_extent / Constants.c_kb,
                                max_extents,
                                sum_bytes,
                                Long.parseLong(auto));
                        rsInfos.add(rsInfo);
                    } catch (Exception ee) {
                        logger.error(lang.entxt("EXCEPTION_ERROR") , ee , lang.txt("EXCEPTION_ERROR"));
                    }
                }
            }
        }
        // Carries only the tablespace map; rollback-segment results reach the caller through
        // rsInfos.
        return new TablespaceUnit(conName,props);
    }

    /**
     * True when SYS's temporary tablespace is tsName; any returned row counts as a match.
     */
    private boolean tableSpaceIsSysTemporary(String tsName, String conName) throws SQLException {
        String tempTSQuery = "SELECT NULL " +
                "FROM sys.dba_users " +
                "WHERE username = 'SYS' " +
                "AND temporary_tablespace = '" + tsName + "';";
        List<String> tempRet = sql.quickSQL(conName, tempTSQuery);
        return tempRet != null && !tempRet.isEmpty();
    }

    /**
     * True when tsName is the name of any tablespace group, i.e. the count is not "0"; it does not
     * check which user the group belongs to.
     */
    private boolean sysTempTablespaceIsAGroup(String tsName, String conName) throws SQLException {
        String query = "SELECT count(1) " +
                "FROM SYS.DBA_TABLESPACE_GROUPS WHERE GROUP_NAME = '" + tsName + "';";
        List<String> sysTempIsgroup = sql.quickSQL(conName, query);
        return (sysTempIsgroup != null && !sysTempIsgroup.isEmpty() && !sysTempIsgroup.get(0).trim().equals("0"));
    }
}
