/*
 * Gathers the database facts that the checks and reports read: release constants, components
 * with the MISC PDB information, parameters and tablespaces per container, and the archive and
 * recovery area figures. A soft instance holds nothing until loadContext (every container of the
 * job) or loadAfterUpgradeContext (a single container) runs the tasks of this package on an
 * executor that DBUpgradeInspector can reach through getExecutor to stop it.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.utils.errors.SteadyDataInitException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.ArchiveInfo;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.RSInfo;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.Tablespace;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Steady (not volatile) data of the database being inspected.
 */
public class SteadyData {

    /**
     * Names of the four resource bundles that each load call reads again into compBundle,
     * paramsBundle, reservedUsersRoles and mandatoryUpgPfileInfo; a missing bundle makes load fail
     * with SteadyDataInitException.
     */
    private static final String COMPONENTS_BUNDLE = "resources.preupgrade.config.components";
    private static final String PARAMETERS_BUNDLE = "resources.preupgrade.config.parameters";
    private static final String RESERVED_USERS_ROLES_BUNDLE = "resources.preupgrade.config.reserved_users_roles";
    private static final String MANDATORY_UPG_PFILE_BUNDLE = "resources.preupgrade.config.mandatory_upgrade_pfile";
    /**
     * Passed only to each ComponentTask, to separate the fields of its query rows.
     */
    private static final String QUERY_DELIMITER = ":_:";
    /**
     * First container of a CDB in loadContext, and the container whose archive and recovery
     * figures are read for a CDB.
     */
    private static final String ROOT = "CDB$ROOT";
    /**
     * Local archive destinations as dest_name#destination#status; the caller adds the ';'.
     */
    private static final String ARCH_DEST_STMT = "SELECT dest_name || '#' || destination || '#' || status"
            + " FROM sys.v$archive_dest WHERE status = 'VALID' AND target = 'PRIMARY'"
            + " AND destination IS NOT NULL AND destination <> 'USE_DB_RECOVERY_FILE_DEST'";

    /** Executors of the loads running now, keyed by SID. */
    private static final Map<String, ExecutorService> EXECUTORS = new ConcurrentHashMap<>();

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Stage stage;
    private final int jobId;

    /**
     * All four maps are keyed by container name and are filled only by the thread running load,
     * from task results. A later load replaces only the containers it reads, so entries from
     * earlier loads stay.
     */
    private final Map<String, Map<String, Component>> components = new ConcurrentHashMap<>();
    private final Map<String, MiscPdbInfo> pdbInfo = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Parameter>> parameters = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Tablespace>> tablespaces = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by every load; getConstants hands out the current map.
     */
    private Map<String, String> constants = new HashMap<>();
    private ResourceBundle compBundle;
    private ResourceBundle paramsBundle;
    private ResourceBundle reservedUsersRoles;
    private ResourceBundle mandatoryUpgPfileInfo;
    private ArchiveInfo archiveInfo;
    private RecoveryInfo recoveryInfo;
    /**
     * Kept after load so that stopNow can stop the queries of a load still running.
     */
    private ExecuteSql sql;
    /**
     * Set only after a load succeeded; volatile because setLoadDone may be called from another
     * thread.
     */
    private volatile boolean loadDone = false;
    /**
     * No shown code sets it back to false, so after stopNow any failing load of this instance ends
     * as JobAbortRequest.
     */
    private volatile boolean stopped = false;

    private SteadyData(final UpgradeConfig uc, final UpgLogger logger, final Stage stage, final int jobId) {
        this.uc = uc;
        this.logger = logger;
        this.stage = stage;
        this.jobId = jobId;
    }

    /**
     * @return an instance that reads nothing until one of the load methods is called
     */
    public static SteadyData newSoftInstance(final UpgradeConfig uc, final UpgLogger logger,
                                             final Stage stage, final int jobId) {
        // The only way to build an instance; the constructor reads nothing from the database.
        return new SteadyData(uc, logger, stage, jobId);
    }

    /**
     * @param sid SID of the database
     * @return the executor loading the data of that database, or null when none is loading
     */
    public static ExecutorService getExecutor(final String sid) {
        // Entries exist only while load runs; its finally removes them.
        return EXECUTORS.get(sid);
    }

    /**
     * Loads the data of every container (CDB$ROOT and the PDBs of a CDB, or the non-CDB) once;
     * after setLoadDone(false) the next call loads again.
     *
     * @throws SteadyDataInitException when the data cannot be read
     */
    public void loadContext() throws SteadyDataInitException {
        // An earlier successful load makes this a no-op until setLoadDone(false).
        if (loadDone) {
            return;
        }
        final List<String> containers = new ArrayList<>();
        if (uc.isCdb()) {
            containers.add(ROOT);
            containers.addAll(uc.getPdbNamesList(stage));
        } else {
            // A non-CDB has one container, named by its SID.
            containers.add(uc.getSID());
        }
        // Archive and recovery figures are read only in a pre-upgrade stage.
        load(containers, stage.isPre());
        // Not reached when load throws, so the next call tries again.
        loadDone = true;
    }

    /**
     * Loads the data of a single container after it was upgraded.
     *
     * @param conName the container
     * @throws SteadyDataInitException when the data cannot be read
     */
    public void loadAfterUpgradeContext(final String conName) throws SteadyDataInitException {
        // Always reloads, whatever loadDone is, and never reads archive or recovery figures;
        // setting loadDone afterwards makes a following loadContext skip the full load.
        load(Collections.singletonList(conName), false);
        loadDone = true;
    }

    public void setLoadDone(final boolean loadDone) {
        this.loadDone = loadDone;
    }

    /**
     * Stops the running tasks and their queries.
     */
    public void stopNow() {
        // Set before the shutdown, so the failure this causes in load is reported as an abort.
        stopped = true;
        // The lookup is by SID, so this stops whichever load is registered for this database.
        final ExecutorService executor = EXECUTORS.get(uc.getSID());
        if (executor != null) {
            executor.shutdownNow();
        }
        // Null until the first load has started.
        if (sql != null) {
            sql.stopAllSql();
        }
    }

    private void load(final List<String> containers, final boolean withRecoveryInfo)
            throws SteadyDataInitException {
        logger.info(lang.entxt("START"));
        final String sid = uc.getSID();
        // One thread per container, capped by the CPU threads and never below one. For example,
        // CDB$ROOT plus three PDBs on eight threads gives 4 threads; on two threads it gives 2; an
        // empty list gives 1.
        final ExecutorService executor = Executors.newFixedThreadPool(
                Math.max(1, Math.min(containers.size(), uc.getCpu().getTotalThreads())),
                Utilities.threadPoolFactory(sid.toLowerCase() + "-steady"));
        // Replaces any executor registered for the same SID; remove(sid, executor) in the finally
        // drops only this one.
        EXECUTORS.put(sid, executor);
        try {
            compBundle = ResourceBundle.getBundle(COMPONENTS_BUNDLE);
            paramsBundle = ResourceBundle.getBundle(PARAMETERS_BUNDLE);
            reservedUsersRoles = ResourceBundle.getBundle(RESERVED_USERS_ROLES_BUNDLE);
            mandatoryUpgPfileInfo = ResourceBundle.getBundle(MANDATORY_UPG_PFILE_BUNDLE);
            // Must come before buildConstants, which counts the PDBs through sql.
            sql = ExecuteSql.smartExec(logger, uc, stage);
            constants = buildConstants();

            // Tablespace sizes need the components of their container, so components come first.
            final List<Future<ComponentUnit>> compUnits = new ArrayList<>();
            // One ComponentTask per container; all are submitted before any result is awaited, so
            // they run in parallel.
            for (String conName : containers) {
                compUnits.add(executor.submit(new ComponentTask(conName, sql, uc, logger,
                        QUERY_DELIMITER, compBundle, constants)));
            }
            // Results are taken in submission order; a task that threw surfaces here as
            // ExecutionException and ends the load.
            for (Future<ComponentUnit> future : compUnits) {
                final ComponentUnit unit = result(future, executor);
                // ConcurrentHashMap rejects null keys and values, so a unit with a null name or
                // map throws here and load turns that into SteadyDataInitException.
                components.put(unit.conName, unit.componentMap);
                pdbInfo.put(unit.conName, unit.miscPdbInfo);
            }

            // Shared by every TablespaceTask of this load, hence the synchronized list.
            final List<RSInfo> rsInfos = Collections.synchronizedList(new ArrayList<>());
            final List<Future<ParametersUnit>> paramUnits = new ArrayList<>();
            final List<Future<TablespaceUnit>> tbUnits = new ArrayList<>();
            for (String conName : containers) {
                // Each task gets its own array, so the parameter tasks share no buffer.
                paramUnits.add(executor.submit(new ParametersTask(conName, paramsBundle, sql, logger, uc,
                        stage, constants, new Memparameter_record_t[SteadyUtils.MEM_PARAMETER_MAX_SIZE])));
                // The components map is complete here, since every component result was stored
                // above.
                tbUnits.add(executor.submit(new TablespaceTask(conName, sql, stage, uc, logger,
                        components, constants, rsInfos)));
            }
            for (Future<ParametersUnit> future : paramUnits) {
                final ParametersUnit unit = result(future, executor);
                parameters.put(unit.conName, unit.parameterMap);
            }
            for (Future<TablespaceUnit> future : tbUnits) {
                final TablespaceUnit unit = result(future, executor);
                tablespaces.put(unit.conName, unit.tablespacesMap);
            }

            if (withRecoveryInfo) {
                // Uses the same container key that loadContext used.
                loadArchiveAndRecoveryInfo(uc.isCdb() ? ROOT : sid);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an abort.
            Thread.currentThread().interrupt();
            throw new JobAbortRequest();
        } catch (JobAbortRequest e) {
            // Rethrown as is, so the generic catch below does not report an abort as a data error.
            throw e;
        } catch (Exception e) {
            // A failure caused by stopNow is an abort, not a data error.
            if (stopped) {
                throw new JobAbortRequest();
            }
            logger.error(lang.entxt("EXCEPTION_ERROR"), e, lang.txt("EXCEPTION_ERROR"));
            throw new SteadyDataInitException();
        } finally {
            // On failure this interrupts tasks still running; on success none are left.
            executor.shutdownNow();
            EXECUTORS.remove(sid, executor);
            logger.info(lang.entxt("END"));
        }
    }

    /**
     * Waits for a task. A task still queued when the executor was shut down never runs, so the
     * wait ends as an abort once the executor is shut down.
     */
    private static <T> T result(final Future<T> future, final ExecutorService executor)
            throws InterruptedException, ExecutionException {
        // Polls once a second instead of waiting without a limit.
        while (true) {
            try {
                return future.get(1, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                // After stopNow has shut the executor down, a task that never started cannot
                // finish, and without this check the loop would never end.
                if (executor.isShutdown()) {
                    throw new JobAbortRequest();
                }
            }
        }
    }

    private Map<String, String> buildConstants() throws SQLException {
        // Starts from the release constants of the target version and adds the database facts
        // below.
        final Map<String, String> c = new ReleaseConstants(uc.getTargetVersion()).getReleaseConstants();
        // After the upgrade the database is at the target version.
        final String dbVersion = stage.isPre() ? uc.getSourceVersion() : uc.getTargetVersion();
        final String highVersion = c.get("C_ORACLE_HIGH_VERSION_4_DOTS");
        // When the zero-dot form of the version is at or above
        // START_VERSION_FOR_2_DIGIT_COMPARISON, the four-dot value is that form followed by
        // ".0.0.0.0"; otherwise it is the three-dot form followed by ".0".
        final String dbVersion4 = Integer.parseInt(Utilities.convert_version_to_n_dots(dbVersion, 0)) >= Constants.START_VERSION_FOR_2_DIGIT_COMPARISON
                ? Utilities.convert_version_to_n_dots(dbVersion, 0) + ".0.0.0.0"
                : Utilities.convert_version_to_n_dots(dbVersion, 3) + ".0";
        c.put("DB_VERSION_4_DOTS", dbVersion4);
        c.put("DB_VERSION_3_DOTS", Utilities.convert_version_to_n_dots(dbVersion, 3));
        c.put("DB_VERSION_1_DOT", Utilities.convert_version_to_n_dots(dbVersion, 1));
        c.put("SOURCE_VERSION_3_DOTS", Utilities.convert_version_to_n_dots(uc.getSourceVersion(), 3));
        c.put("SOURCE_VERSION_0_DOTS", Utilities.convert_version_to_n_dots(uc.getSourceVersion(), 0));
        c.put("C_ORACLE_VERSION_REPORT", highVersion);
        c.put("C_STR_MAX", "4000");
        c.put("C_CHECK_ALL_ARCH_DEST_STMT", ARCH_DEST_STMT);
        // Boolean constants are stored as the strings TRUE or FALSE.
        c.put("DB_IS_CDB", String.valueOf(uc.isCdb()).toUpperCase());
        // TRUE for the SE, SE2 and CORE_SE editions only.
        c.put("DB_IS_SE", String.valueOf(EnumSet.of(DbEdition.SE, DbEdition.SE2, DbEdition.CORE_SE)
                .contains(uc.getDbEdition())).toUpperCase());
        // TRUE when the database's four-dot version equals the target release's high version, as
        // it does after the upgrade, when dbVersion is the target version.
        c.put("DB_INPLACE_UPGRADE", String.valueOf(dbVersion4.equals(highVersion)).toUpperCase());
        // Both counts query the database through sql, which load sets before calling this.
        c.put("DB_N_PDBS", String.valueOf(SteadyUtils.get_npdbs(uc, sql, logger)));
        c.put("NUM_PDBS_UPG_IN_PARALLEL", String.valueOf(SteadyUtils.num_pdbs_upg_in_parallel(uc, sql, logger)));
        return c;
    }

    /**
     * The archive logs and flashback logs the upgrade generates are the sums of the figures of the
     * processed components (PDBs use their own archive log figure); all sizes are in bytes.
     */
    private void loadArchiveAndRecoveryInfo(final String conName) throws SQLException {
        // Summed in kilobytes and converted once below.
        long archiveKb = 0;
        long flashbackKb = 0;
        for (Map.Entry<String, Map<String, Component>> entry : components.entrySet()) {
            // In a CDB every container other than the root counts as a PDB; in a non-CDB this is
            // always false.
            final boolean isPdb = uc.isCdb() && !uc.isContainerRoot(entry.getKey());
            for (Component comp : entry.getValue().values()) {
                if (comp.isProcessed()) {
                    archiveKb += isPdb ? comp.getPDB_archivelog_kb() : comp.getArchivelog_kbytes();
                    flashbackKb += comp.getFlashbacklog_kbytes();
                }
            }
        }
        final long minArchiveGen = archiveKb * Constants.c_kb;
        final long minFlashbackGen = flashbackKb * Constants.c_kb;

        // Only the first returned destination is used; split with -1 keeps empty trailing fields,
        // so dest always has three entries.
        final List<String> dests = sql.quickSQL(conName, ARCH_DEST_STMT + ";");
        final String[] dest = dests.isEmpty() ? new String[]{"", "", ""} : dests.get(0).split("#", -1);
        // -1 stands for an unknown usable space, kept when there is no destination or the lookup
        // throws IOException.
        long usableSpaceMB = -1L;
        if (!dest[1].isEmpty()) {
            try {
                usableSpaceMB = Utilities.getUsableSpace(uc.getDbName(), dest[1], sql, logger) / Constants.c_mb;
            } catch (IOException e) {
                logger.warn(e.getMessage(), e);
            }
        }
        archiveInfo = new ArchiveInfo(dest[0], dest[1], dest[2], minArchiveGen, usableSpaceMB);

        final Map<String, Parameter> params = getMyParameters(conName);
        final Parameter fraParam = params.get("db_recovery_file_dest");
        // The recovery area counts as set only when the parameter has a non-blank value.
        final boolean fraSet = fraParam != null && fraParam.getValue() != null && !fraParam.getValue().trim().isEmpty();
        final Parameter fraSizeParam = params.get("db_recovery_file_dest_size");
        // A non-numeric size throws NumberFormatException, which load turns into
        // SteadyDataInitException.
        final long dSize = fraSizeParam != null && fraSizeParam.getValue() != null
                && !fraSizeParam.getValue().trim().isEmpty() ? Long.parseLong(fraSizeParam.getValue().trim()) : 0L;
        // Defaults give an empty name and zero figures, so the parsing below works when no
        // recovery area is set or the view returns no row.
        String[] fra = {"", "0", "0", "0", "0"};
        boolean archiveInFra = false;
        boolean flashbackOn = false;
        if (fraSet) {
            final List<String> rows = sql.quickSQL(conName, "SELECT name || '#' || space_limit || '#' || space_used"
                    + " || '#' || space_reclaimable || '#' || number_of_files FROM sys.v$recovery_file_dest;");
            if (!rows.isEmpty()) {
                fra = rows.get(0).split("#", -1);
            }
            // True when any valid archive destination writes into the recovery area.
            archiveInFra = !"0".equals(sql.simpleQuery(conName, "SELECT count(*) FROM sys.v$archive_dest"
                    + " WHERE status = 'VALID' AND destination = 'USE_DB_RECOVERY_FILE_DEST';"));
            // True only when no v$database row reports flashback_on = 'NO'.
            flashbackOn = "0".equals(sql.simpleQuery(conName,
                    "SELECT count(*) FROM sys.v$database  WHERE flashback_on = 'NO';"));
        }
        final long limit = Long.parseLong(fra[1].trim());
        final long used = Long.parseLong(fra[2].trim());
        final long reclaimable = Long.parseLong(fra[3].trim());
        // The recovery area needs what it uses now plus the generated logs it will hold. For
        // example, used 10, archive generation 4 in the area and flashback on with 2 gives 16;
        // with a limit of 12 the shortfall passed below is 4.
        final long minFraSize = used + (archiveInFra ? minArchiveGen : 0L) + (flashbackOn ? minFlashbackGen : 0L);
        // The arguments after the file count are: free space (limit minus used plus reclaimable),
        // the two generation figures, the minimum size, the growth over current use, and the
        // shortfall over the limit, which is never negative.
        recoveryInfo = new RecoveryInfo(fra[0], limit, used, dSize, reclaimable, Integer.parseInt(fra[4].trim()),
                limit - used + reclaimable, minArchiveGen, minFlashbackGen, minFraSize, minFraSize - used,
                Math.max(0L, minFraSize - limit), archiveInFra, fraSet);
    }

    /**
     * The live map of the latest load; a later load replaces it, and callers holding the old map
     * do not see that.
     */
    public Map<String, String> getConstants() {
        return constants;
    }

    /**
     * @param conName container name
     * @return the parameters of the container, empty when it was not loaded
     */
    public Map<String, Parameter> getMyParameters(final String conName) {
        return parameters.getOrDefault(conName, Collections.emptyMap());
    }

    /**
     * @param conName container name
     * @return the parameters set in the container that the target release removed
     */
    Collection<String> getRemovedParams(final String conName) {
        // Only parameters explicitly set, not default, and listed with a "removed." key in the
        // parameters bundle are returned.
        return getMyParameters(conName).values().stream()
                .filter(p -> !p.isDefault() && SteadyUtils.containsKey("removed." + p.getName(), paramsBundle))
                .map(Parameter::getName)
                .collect(Collectors.toList());
    }

    ResourceBundle getReservedUsersRoles() {
        return reservedUsersRoles;
    }

    ResourceBundle getMandatoryUpgPfileInfo() {
        return mandatoryUpgPfileInfo;
    }

    /**
     * Leaves out APP components.
     */
    public ComponentsInfo getCompInfo() {
        return getCompInfo(false);
    }

    /**
     * @param withApps true to include the registered components the components bundle does not
     *                 list (CompType.APP)
     * @return the components per container
     */
    public ComponentsInfo getCompInfo(final boolean withApps) {
        // A new outer map is built on each call. With withApps the inner maps are the stored ones;
        // otherwise each becomes a new TreeMap sorted by cid, keeping the first component when two
        // share a cid.
        final Map<String, Map<String, Component>> compMap = new HashMap<>();
        components.forEach((conName, comps) -> compMap.put(conName, withApps ? comps
                : comps.values().stream().filter(comp -> comp.getCompType() != Component.CompType.APP)
                    .collect(Collectors.toMap(Component::getCid, comp -> comp, (a, b) -> a, TreeMap::new))));
        return new ComponentsInfo(compBundle, compMap);
    }

    /**
     * Returns the live map, not a copy.
     */
    Map<String, MiscPdbInfo> getPdbInfo() {
        return pdbInfo;
    }

    /**
     * Null for a container that was not loaded.
     */
    public MiscPdbInfo getPdbInfo(final String conName) {
        return pdbInfo.get(conName);
    }

    Map<String, Tablespace> getTBInfo(final String conName) {
        return tablespaces.getOrDefault(conName, Collections.emptyMap());
    }

    /**
     * Null until a pre-upgrade loadContext has finished; loadAfterUpgradeContext never sets it.
     */
    ArchiveInfo getArchiveInfo() {
        return archiveInfo;
    }

    RecoveryInfo getRecoveryInfo() {
        return recoveryInfo;
    }

    int getJobID() {
        return jobId;
    }

    public UpgradeConfig getUpgradeConfig() {
        return uc;
    }
}
