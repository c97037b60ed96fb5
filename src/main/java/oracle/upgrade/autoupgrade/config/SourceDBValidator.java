/*
 * Reads facts about a source database for upgrade configuration by running SQL against dictionary
 * and dynamic views: open status, edition, current and prior versions, CPU and compatible
 * settings, trace directory, CDB flag, standby role, instance name, applied patches and the list
 * of containers. The constructor runs the status checks in a fixed order and caches the results
 * that later messages and queries need (up flag, unique name, PDB name case sensitivity). Most
 * finders log a localized error and return null or "N/A" on a missing or malformed result, while a
 * few throw ConfigurationError. All queries go through the inner MorphingSql wrapper, which
 * generateInclusionList narrows once to the chosen containers.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CON4000;
import oracle.upgrade.autoupgrade.utils.errors.CON4001;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.collect.MultimapLinkedList;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.errors.ErrorControl;
import oracle.upgrade.commons.helpers.GLoginLogger;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DbCpu;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.PatchRecord;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Runs every check through its own MorphingSql wrapper, built from the same environment as the
 * ExecuteSql passed to DBValidable.
 */
public class SourceDBValidator extends DBValidable {

    /**
     * Language object to retrieve the message in the correct language
     */
    private final Language lang = Language.getInstance();
    /**
     * Holds db_unique_name, or "N/A" when the database is not up or the query fails; the finders
     * below use it only to fill in error messages.
     */
    private final String dbName;
    /**
     * Set once in the constructor by initializeIsDBUp, which logs an error for any status the
     * deploy mode does not accept.
     */
    private final boolean isDBUp;
    private final String oracleHome;
    private final String oracleSid;
    private final boolean targetCDB;
    /**
     * When true, PDB names from the user are matched exactly instead of being upper-cased and
     * compared without case; it is false whenever the database is not up.
     */
    private final boolean pdbNamesCaseSensitive;
    /**
     * Hides the inherited sql field, so an unqualified sql in this class always means this wrapper
     * and not the ExecuteSql built in the super call.
     */
    private final MorphingSql sql;
    private final DeployMode deployMode;
    private final UpgLogger logger;
    /**
     * Checks a cleaned, comma-joined name list with find, so "PDB1,PDB2" passes while "PDB1;PDB2"
     * fails because ';' is outside the allowed characters.
     */
    private final Pattern pdbListPattern =
        Pattern.compile("^([a-zA-Z0-9$_]+\\s*(,?\\s*[a-zA-Z0-9$_])+)$");
    /**
     * With find, "orcl" matches the first alternative and "orcl-1" the second, which allows one
     * '-', '_', '|' or '$' before the last run of word characters.
     */
    private final Pattern instanceNamePattern =
        Pattern.compile( "(^\\w+$|\\w+(?:[\\-|\\_|\\$])\\w*$)");
    /**
     * Matches the whole value "YES" or "no" without regard to case, and nothing else.
     */
    private final Pattern yesNo =
        Pattern.compile("^(yes|no)$", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts one to five dot-separated numeric groups, so "19.3.0.0.0" passes but "19.3.0.0.0.1"
     * and "19c" fail.
     */
    private final Pattern versionPattern = Pattern.compile("^\\d+(\\.\\d+){0,4}$");

    /**
     * The order of steps matters: the wrapper and targetCDB must be set before the status check,
     * and isDBUp must be known before dbName and the case flag are read.
     */
    public SourceDBValidator(String oracleHome, String oracleSID, String tnsAdmin, String ldapAdmin, SettingsGear gear, DeployMode deployMode, UpgLogger logger, boolean targetCDB) {
        // oracleBase is given a single space rather than a real path.
        super(logger, ExecuteSql.execNoConfig(
                new ExecutionEnv.ExecutionEnvBuilder(oracleHome)
                        .oracleSid(oracleSID)
                        .oracleBase(" ")
                        .tnsAdmin(tnsAdmin)
                        .ldapAdmin(ldapAdmin)
                        .setEnvPath(gear.getSqlFileDir())
                        .build(), logger, Collections.emptyList()));
        this.oracleHome = oracleHome;
        this.oracleSid = oracleSID;
        this.deployMode = deployMode;
        this.logger = logger;
        // Reuses the environment of the inherited executor, so both executors reach the same home,
        // SID, TNS and LDAP settings.
        ExecutionEnv env = super.sql.getEnv();
        sql = new MorphingSql(env);
        this.targetCDB = targetCDB;
        // Only a wrong user name or password stops construction here; any other SQLException from
        // the probe is ignored and construction goes on to the status check.
        validateConnection();
        // A failure from the status lookup surfaces as IllegalStateException from getDBStatus and
        // aborts construction.
        isDBUp = initializeIsDBUp();
        // Skipping the query when the database is down avoids a failing lookup and leaves "N/A"
        // for messages.
        dbName = isDBUp ? initializeDbUniqueName() : "N/A";
        // The && short-circuits, so no parameter query runs against a database that is not up.
        pdbNamesCaseSensitive = isDBUp && initializeCaseSensitivePdbNames();
        new GLoginLogger(oracleHome, logger).log();
    }

    /**
     * Runs a trivial prompt command so that authentication errors show up before any real query is
     * issued.
     */
    private void validateConnection() {
        try {
            sql.simpleQuery("prompt AutoUpgrade");
        } catch (SQLException e) {
            // ORA-01017: invalid username/password
            if (e.getErrorCode() == 1017) {
                String msgloc = lang.txt("UCV_INVALID_USER_PASSWORD");
                logger.errorBoth("UCV_INVALID_USER_PASSWORD");
                throw new ConfigurationError(lang.txt("ERROR_SUMMARY", msgloc));
            }
        }
    }

    /**
     * For a target CDB only OPEN counts as up, and nothing is logged; otherwise the status must
     * fit the deploy mode and every mismatch is reported before false is returned.
     */
    private boolean initializeIsDBUp() {
        DBStatus dbStatus = getDBStatus(null);
        if (targetCDB) {
            return dbStatus == DBStatus.OPEN;
        } else {
            // A CLOSED database gets this CON4000 report and then also the CON4001 report below,
            // because CLOSED is in neither allowed list.
            if (dbStatus == DBStatus.CLOSED) {
                ErrorControl.printError(new CON4000(oracleSid, deployMode.name(), oracleHome));
                logger.error(lang.entxt("DB_UNAVAILABLE", oracleSid, deployMode.name(), oracleHome),
                        lang.txt("DB_UNAVAILABLE", oracleSid, deployMode.name(), oracleHome));
            }
            // UPGRADE accepts only OPEN_MIGRATE; every other mode accepts OPEN or MOUNTED. The
            // mutable ArrayList is needed because of the remove below, which only runs for modes
            // that never get the immutable singleton list.
            List<DBStatus> allowedStatus = deployMode != DeployMode.UPGRADE
                    ? new ArrayList<>(Arrays.asList(DBStatus.OPEN, DBStatus.MOUNTED))
                    : Collections.singletonList(DBStatus.OPEN_MIGRATE);
            if (!allowedStatus.contains(dbStatus)) {
                // This change only affects the message: an ANALYZE run with a CLOSED database
                // reports [OPEN] as allowed, yet a MOUNTED database already passed the check
                // above.
                if (deployMode == DeployMode.ANALYZE || deployMode == DeployMode.POSTFIXUPS) {
                    allowedStatus.remove(DBStatus.MOUNTED);
                }
                // CON4001 receives the list as it stands after the removal.
                ErrorControl.printError(new CON4001(oracleSid, dbStatus, deployMode, allowedStatus));
                if (dbStatus == DBStatus.CLOSED) {
                    logger.errorBoth("DB_WRONG_STATUS_WHILE_CLOSED", oracleSid, deployMode, allowedStatus);
                } else {
                    logger.errorBoth("DB_WRONG_STATUS", oracleSid, dbStatus, deployMode, allowedStatus);
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Check if the database is still open
     *
     * @return true if the database status is open
     */
    public boolean getDBUp() {
        return isDBUp;
    }

    /**
     * Check the status of a Database
     *
     * @param conName (maybe null)
     * @return status of the Database
     */
    private DBStatus getDBStatus(String conName) {
        // Uses the wrapper's current ExecuteSql, so once morph has run, status lookups go through
        // the executor tied to the chosen containers.
        Database db = Database.useCustomDB(logger, sql.sql, Stage.SETUP);
        try {
            return conName == null ? db.getDbStatus() : db.getDbStatus(conName);
        } catch (AutoUpgException e) {
            // The checked AutoUpgException becomes an unchecked exception with no message and no
            // cause attached.
            throw new IllegalStateException();
        }
    }

    /**
     * Query for the Edition of a Database
     *
     * @param sourceVersion If the version of the Database is
     *                      12.1.0.1 or higher the query to get the
     *                      edition code is different.
     *
     * @return the Edition of the Database
     */
    public DbEdition getDbEdition(String sourceVersion) {
        // For sources at Version.V12101 or later the edition is read from v$instance; older ones
        // are classified by looking for the Enterprise Edition banner in v$version.
        if (Utilities.cmpVersions(sourceVersion, Version.V12101) >= 0) {
            String editionQuery = this.sql.simpleQueryNoError("select upper(trim(EDITION)) from sys.v$instance;");
            // Returns on the first constant whose prefix equals the upper-cased, trimmed EDITION
            // value; a null query result never equals a prefix and falls through to the error
            // below.
            for (DbEdition dbEdition : DbEdition.values()) {
                if (dbEdition.getPrefix().equals(editionQuery))
                    switch (dbEdition) {
                        case HP:
                        case XP:
                        case EE:
                            return DbEdition.EE;
                        case SE2:
                        case SE:
                            return DbEdition.SE;
                        default:
                            return dbEdition;
                    }
            }
            // No constant matched, so the banner is logged next to the error to show what the
            // database reported before configuration is aborted.
            String msgloc = lang.txt("EDITION_QUERY_ERR", dbName);
            String msgeng = lang.entxt("EDITION_QUERY_ERR", dbName);
            String banner = sql.simpleQueryNoError("select banner from sys.v$version;");
            logger.error(msgeng, msgloc);
            logger.error(banner);
            throw new ConfigurationError(msgloc);
        } else {
            // The count is 1 when a single banner row matches; 0, any other count or a failed
            // query (null) all lead to SE.
            String eeEditionQuery = this.sql.simpleQueryNoError("SELECT count(*) FROM sys.v$version where upper(banner) like '%DATABASE%ENTERPRISE EDITION%';");
            if (eeEditionQuery != null && eeEditionQuery.equals("1")) {
                String displayEdition = DbEdition.EE.getVal();
                logger.info(lang.entxt("DATABASE_WHICH_EDITION", displayEdition));
                return DbEdition.EE;
            }
            return DbEdition.SE;
        }
    }

    /**
     * Query for the prv version
     * @param conName name of the container (maybe null)
     * @param isCDB whether the database is a CDB
     * @return version of the Database
     */
    public String findDBVersionBeforeUpgrade(String conName, boolean isCDB) {
        String version;
        // Prefers prv_version_full and falls back to prv_version; the final false argument is
        // passed through to ExecuteSql.simpleQuery unchanged.
        try {
            version = this.sql.simpleQuery(conName, "select trim(nvl(prv_version_full, prv_version)) from sys.registry$ where lower(cid) = 'catalog';", false);
        } catch (SQLException e) {
            // ORA-01219: database or pluggable database not open
            if (e.getErrorCode() == 1219) {
                String conNameStr = conName == null ? "" : conName;
                String msgloc = lang.txt("UCV_DATABASE_PDB_CLOSE",  conNameStr, dbName);
                String msgeng = lang.entxt("UCV_DATABASE_PDB_CLOSE",  conNameStr, dbName);
                logger.error(msgeng, msgloc);
                throw new ConfigurationError(msgloc);
            }else{
                // Any other SQL error is not fatal here; the null value triggers the fallback
                // query below.
                version = null;
            }
        }
        // Runs both when the first query failed and when it returned null.
        if (version == null) {
            version = sql.simpleQueryNoError(conName, "select trim(prv_version) from sys.registry$ where lower(cid) = 'catalog';");
        }
        // Neither column gave a value, so configuration is aborted rather than continuing with an
        // unknown prior version.
        if (version == null) {
            String msgloc = lang.txt("UCV_POSTFIXUPS_VERSION_QUERY_ERR", dbName);
            String msgeng = lang.entxt("UCV_POSTFIXUPS_VERSION_QUERY_ERR", dbName);
            logger.error(msgeng, msgloc);
            throw new ConfigurationError(msgloc);
        }
        // A value that is present but malformed is only logged, and "N/A" is returned instead of
        // throwing.
        Matcher matcher = versionPattern.matcher(version);
        if (!matcher.find()) {
            logger.error(lang.entxt("UCV_VERSION_RESULT_ERR", dbName, version),
                    lang.txt("UCV_VERSION_RESULT_ERR", dbName, version));
            return "N/A";
        }
        return version;
    }

    /**
     * Query for the current version of the Database
     */
    public String findDBVersion() {
        String version;
        // UPGRADE mode reads the catalog version from dba_registry; every other mode reads
        // v$instance.
        if (deployMode == DeployMode.UPGRADE) {
            version = sql.simpleQueryNoError("select trim(version) from sys.dba_registry where lower(comp_id) = 'catalog';");
            if (invalidVersion(version)) return "N/A";
            // Two steps: the short version is read and checked first, and only when it compares at
            // or above Version.V18 is the full-version column queried, then checked again at the
            // end.
            if (Utilities.cmpVersions(version, Version.V18) >= 0) {
                version = sql.simpleQueryNoError("select trim(version_full) from sys.dba_registry where lower(comp_id) = 'catalog';");
            }
        }else {
            // Each query's result is validated by invalidVersion, and "N/A" is returned as soon as
            // one check fails.
            version = sql.simpleQueryNoError("select version from sys.v$instance;");
            if (invalidVersion(version)) return "N/A";
            if (Utilities.cmpVersions(version, Version.V18) >= 0) {
                version = sql.simpleQueryNoError("select version_full from sys.v$instance;");
            }
        }
        if (invalidVersion(version)) return "N/A";
        return version;
    }

    /**
     * Returns true after logging for a null result (query failed) or for text that does not match
     * versionPattern; each case has its own message key.
     */
    private boolean invalidVersion(String version) {
        if (version == null) {
            logger.error(lang.entxt("UCV_VERSION_QUERY_ERR", dbName),
                    lang.txt("UCV_VERSION_QUERY_ERR", dbName));
            return true;
        }
        Matcher matcher = versionPattern.matcher(version);
        if (!matcher.find()) {
            logger.error(lang.entxt("UCV_VERSION_RESULT_ERR", dbName, version),
                    lang.txt("UCV_VERSION_RESULT_ERR", dbName, version));
            return true;
        }
        return false;
    }

    /**
     * Returns null after logging if either parameter cannot be read; both failures log the same
     * message key.
     */
    public DbCpu findCpuInfo() {
        String cpu_count = sql.simpleQueryNoError("select value from sys.v$parameter where name='cpu_count';");
        if (cpu_count == null) {
            logger.error(lang.entxt("UCV_COMPATIBLE_QUERY_ERR", dbName),
                    lang.txt("UCV_COMPATIBLE_QUERY_ERR", dbName));
            return null;
        }
        String parallel_threads_per_cpu = sql.simpleQueryNoError("select value from sys.v$parameter where name='parallel_threads_per_cpu';");
        if (parallel_threads_per_cpu == null) {
            logger.error(lang.entxt("UCV_COMPATIBLE_QUERY_ERR", dbName),
                    lang.txt("UCV_COMPATIBLE_QUERY_ERR", dbName));
            return null;
        }
        // Both values must be plain integers, or Integer.parseInt throws NumberFormatException to
        // the caller.
        return new DbCpu(Integer.parseInt(cpu_count), Integer.parseInt(parallel_threads_per_cpu));
    }

    /**
     * Returns the compatible parameter only if it is present and matches versionPattern, for
     * example "19.0.0"; otherwise it logs and returns null.
     */
    public String findDBCompatible() {
        String compatible = sql.simpleQueryNoError("select value from sys.v$parameter where name='compatible';");
        if (compatible == null) {
            logger.error(lang.entxt("UCV_COMPATIBLE_QUERY_ERR", dbName),
                    lang.txt("UCV_COMPATIBLE_QUERY_ERR", dbName));
            return null;
        }
        Matcher matcher = versionPattern.matcher(compatible);
        if (!matcher.find()) {
            logger.error(lang.entxt("UCV_COMPATIBLE_RESULT_ERR", dbName, compatible),
                    lang.txt("UCV_COMPATIBLE_RESULT_ERR", dbName, compatible));
            return null;
        }
        return compatible;
    }

    /**
     * Query for the Trace dir parameter
     * @return Trace dir parameter
     */
    public String findTraceDir() {
        String trace = sql.simpleQueryNoError("SELECT VALUE FROM SYS.V$DIAG_INFO WHERE NAME = 'Diag Trace';");
        if (trace == null) {
            logger.error(lang.entxt("UCV_DIAG_TRACE_QUERY_ERR", dbName),
                    lang.txt("UCV_DIAG_TRACE_QUERY_ERR", dbName));
            return null;
        }
        // The path is checked on the file system of the machine running this code, and a path that
        // does not exist there is reported and turned into null.
        File file = new File(trace);
        if (!file.exists()) {
            logger.error(lang.entxt("UCV_DIAG_TRACE_QUERY_ERR", dbName, trace),
                    lang.txt("UCV_DIAG_TRACE_QUERY_ERR", dbName, trace));
            return null;
        }
        return trace;
    }

    public String findCDBValue(String version) {
        // Versions at or below Version.V11204 are answered "NO" without any query.
        int val = Utilities.cmpVersions(version, Version.V11204);
        if (val < 0 || val == 0) {
            return "NO";
        }
        String isCDB = sql.simpleQueryNoError("select CDB from sys.v$database;");
        if (isCDB == null) {
            logger.error(lang.entxt("UCV_CDB_QUERY_ERR", dbName),
                    lang.txt("UCV_CDB_QUERY_ERR", dbName));
            return null;
        }
        // The value is returned with its original case, so callers get whatever v$database
        // reports, for example "YES".
        Matcher matcher = yesNo.matcher(isCDB);
        if (!matcher.find()) {
            logger.error(lang.entxt("UCV_CDB_RESULT_ERR", dbName, isCDB),
                    lang.txt("UCV_CDB_RESULT_ERR", dbName, isCDB));
            return null;
        }
        return isCDB;
    }

    /**
     * Called only from the constructor when the database is up; oracleHome and oracleSid identify
     * the database in the message because dbName is not yet set.
     */
    private String initializeDbUniqueName() {
        String result = sql.simpleQueryNoError("select db_unique_name from sys.v$database;");
        if (result == null) {
            logger.error(lang.entxt("UCV_DBNAME_QUERY_ERR", oracleHome, oracleSid),
                    lang.txt("UCV_DBNAME_QUERY_ERR", oracleHome, oracleSid));
            return "N/A";
        }
        return result;
    }

    /**
     * A standby is detected in two steps: an enabled broker (dg_broker_start equal to TRUE in any
     * case) answers true at once; otherwise the count of valid standby archive destinations
     * decides.
     */
    public boolean isStandby() {
        final String sqlQueryBroker =
                "select value from v$parameter2 where name='dg_broker_start';";
        final String resultBroker = sql.simpleQueryNoError(sqlQueryBroker);
        if (resultBroker == null) {
            logger.error(lang.entxt("UCV_DBNAME_QUERY_ERR", oracleHome, oracleSid),
                    lang.txt("UCV_DBNAME_QUERY_ERR", oracleHome, oracleSid));
            return false;
        }
        // Values other than TRUE, such as FALSE, go on to the archive destination check.
        if (resultBroker.equalsIgnoreCase("TRUE")) {
            return true;
        }
        // A count of "0" means false and any other non-null result means true, so "2" also gives
        // true.
        final String sqlQueryDest =
                "select count(DEST_NAME) from v$archive_dest where status = 'VALID' and target = 'STANDBY';";
        final String resultDest = sql.simpleQueryNoError(sqlQueryDest);
        if (resultDest == null) {
            logger.error(lang.entxt("UCV_DBNAME_QUERY_ERR", oracleHome, oracleSid),
                    lang.txt("UCV_DBNAME_QUERY_ERR", oracleHome, oracleSid));
            return false;
        }
        // A failed query returns false earlier, so a database whose status cannot be read is
        // treated as not a standby.
        if (resultDest.equals("0")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Get the instance name
     *
     * @return the instance name
     */
    public String findInstanceName() {
        // Unlike getInstance, this validates the name and turns both a failed query and a name
        // rejected by instanceNamePattern into a logged null.
        String instanceName = this.getInstance();
        if (instanceName == null) {
            logger.error(lang.entxt("UCV_INSTANCE_QUERY_ERR", dbName),
                    lang.txt("UCV_INSTANCE_QUERY_ERR", dbName));
            return null;
        }
        // Uses find, so a name only has to contain a matching run: "orcl" and "orcl-1" both pass.
        Matcher matcher = instanceNamePattern.matcher(instanceName);
        if (!matcher.find()) {
            logger.error(lang.entxt("UCV_INSTANCE_RESULT_ERR", dbName, instanceName),
                    lang.txt("UCV_INSTANCE_RESULT_ERR", dbName, instanceName));
            return null;
        } else {
            return instanceName;
        }
    }

    /**
     * Returns the raw instance_name, or null if the query fails, with no check and no logging.
     */
    public String getInstance() {
        return sql.simpleQueryNoError("select instance_name from sys.v$instance;");
    }

    /**
     * Builds a map from container name to applied patch records: an empty map for an upgrade, one
     * key for oracleSid on a non-CDB, or CDB$ROOT followed by each given container on a CDB. Any
     * caught failure discards the partial results and returns null.
     */
    public Multimap<String, PatchRecord> findPatchInfo(
            List<Container> containers,
            boolean isCDB, String version, boolean isUpgrade) {
        logger.info(lang.entxt("UCV_M4", oracleSid, isCDB, isUpgrade));
        // No patch data is gathered for an upgrade run, so callers get an empty map, never null.
        if (isUpgrade) {
            logger.info(lang.entxt("UCV_M3", oracleSid));
            return MultimapLinkedList.create();    // No patches needed
        } else {
            Multimap<String, PatchRecord> patches = MultimapLinkedList.create();
            // A non-CDB is queried with oracleSid as the container name, and any exception,
            // including a malformed record, becomes a logged null.
            if (!isCDB) {
                try {
                    logger.info(lang.entxt("UCV_M2", oracleSid));
                    patches.putAll(oracleSid, findContainerPatches(oracleSid, version));
                    return patches;
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    return null;
                }
            } else {
                // The root is queried first under the literal name CDB$ROOT, because the
                // containers list never includes it.
                try {
                    logger.info(lang.entxt("UCV_M1", oracleSid, "CDB$ROOT"));
                    patches.putAll("CDB$ROOT", findContainerPatches("CDB$ROOT", version));
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    return null;
                }
                // Only SQLException is caught per container, so a record that fails to parse in a
                // PDB reaches the caller as an exception instead of a null result.
                for (Container container : containers) {
                    try {
                        logger.info(lang.entxt("UCV_M1", oracleSid, container.getName()));
                        patches.putAll(container.getName(), findContainerPatches(container.getName(), version));
                    } catch (SQLException e) {
                        logger.error(e.getMessage(), e);
                        return null;
                    }
                }
            }
            logger.info(lang.entxt("UCV_PATCHES_FOUND",  patches.size(), oracleSid));
            return patches;
        }
    }

    /**
     * Skips any container that is not OPEN and returns an empty list for it; otherwise each
     * '#'-joined row of the version-specific query becomes one PatchRecord.
     */
    private List<PatchRecord> findContainerPatches(String conName, String version) throws SQLException {
        // A mounted or closed PDB therefore adds an empty entry to the multimap instead of causing
        // an error.
        if (getDBStatus(conName) != DBStatus.OPEN) {
            return Collections.emptyList();
        }
        String query = getPatchQuery(conName, version);
        List<String> records = sql.quickSQL(conName, query);
        List<PatchRecord> pr = new ArrayList<>();
        for (String line : records) {
            // Fields are, in order: action time, action, status or bundle series, description or
            // comments, and numeric id.
            String[] parts = line.split("#");
            logger.info(lang.entxt("UCDBV_PATCH_RECORD", conName, line));
            logger.info(lang.entxt("UCDBV_PATCH_RECORD_PARSE", parts.length, Arrays.toString(parts)));
            // A row with fewer than five fields is logged and the ArrayIndexOutOfBoundsException
            // is thrown again, which ends the whole container scan.
            try {
                DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
                // The time must match dd-MM-yyyy HH:mm:ss, the same layout the SQL uses with
                // TO_CHAR, and the id must parse as an int.
                pr.add(PatchRecord.newInstance(
                        LocalDateTime.parse(parts[0], dateFormat),
                        parts[1],
                        parts[2],
                        parts[3],
                        Integer.parseInt(parts[4])
                ));
            } catch (ArrayIndexOutOfBoundsException e) {
                logger.info(lang.entxt("UCDBV_PATCH_RECORD_INVALID"));
                throw e;
            }
        }
        return pr;
    }

    /**
     * Picks one of three query shapes from the version, each listing successful APPLY rows that
     * have no later ROLLBACK of the same patch, ordered by time and description.
     */
    private String getPatchQuery(String conName, String version) throws SQLException {
        logger.info(lang.entxt("START"));
        String query;
        // From Version.V18 on, only RU and RUR patch types count, and target_version is compared
        // by prefix with the version reduced to no dots by the utility; in the format string '%%'
        // stands for the literal LIKE wildcard.
        if (Utilities.cmpVersions(version, Version.V18, 0) >= 0) {
            query = String.format(
                    String.join(Constants.NEW_LINE,
                            "SELECT  NVL(TO_CHAR(action_time, 'DD-MM-YYYY HH24:MI:SS'),'0') ||'#'||",
                            "        NVL(action,'0')||'#'||",
                            "        NVL(status,'0')||'#'||",
                            "        NVL(description,'0')||'#'||",
                            "        NVL(patch_id,0)",
                            "FROM sys.dba_registry_sqlpatch p1",
                            "WHERE action = 'APPLY' AND",
                            "      status = 'SUCCESS' AND",
                            "      patch_type in ('RU', 'RUR') AND",
                            "      target_version like '%s%%' AND",
                            "      not exists(SELECT 1",
                            "        FROM sys.dba_registry_sqlpatch p2",
                            "WHERE p1.patch_id = p2.patch_id AND",
                            "      p1.action_time < p2.action_time AND",
                            "      p2.patch_type in ('RU', 'RUR') AND",
                            "      p2.action = 'ROLLBACK' AND",
                            "      p2.status = 'SUCCESS')",
                            "ORDER BY action_time, description;"
                    ),
                    Utilities.convert_version_to_n_dots(version, 0)
            );
        } else if (Utilities.cmpVersions(version, Version.V12101, 0) >= 0) {
            // Exactly Version.V12101 gets no bundle_series filter; both placeholders become "1=1"
            // so the AND chain stays valid.
            boolean hasCol = (Utilities.cmpVersions(version, Version.V12101) != 0);
            // Here the version with three dots must appear anywhere in the description, because
            // both sides of the LIKE pattern get a wildcard.
            query = String.format(
                    String.join(Constants.NEW_LINE,
                            "SELECT  NVL(TO_CHAR(action_time, 'DD-MM-YYYY HH24:MI:SS'),'0') ||'#'||",
                            "        NVL(action,'0')||'#'||",
                            "        NVL(status,'0')||'#'||",
                            "        NVL(description,'0')||'#'||",
                            "        NVL(patch_id,0)",
                            "FROM sys.dba_registry_sqlpatch p1",
                            "WHERE action = 'APPLY' AND",
                            "      status = 'SUCCESS' AND",
                            "      %s AND",
                            "      description like '%%%s%%' AND",
                            "      not exists(SELECT 1",
                            "         FROM sys.dba_registry_sqlpatch p2",
                            "         WHERE p1.patch_id = p2.patch_id AND",
                            "               p1.action_time < p2.action_time AND",
                            "               %s AND",
                            "               p2.action = 'ROLLBACK' AND",
                            "               p2.status = 'SUCCESS')",
                            "ORDER BY action_time, description;"
                    ),
                    hasCol ? " bundle_series in ('DBBP', 'DBRU', 'PSU')" : "1=1",
                    Utilities.convert_version_to_n_dots(version, 3),
                    hasCol ? " p2.bundle_series in ('DBBP','DBRU','PSU')" : "1=1"
            );
        } else {
            // Before Version.V12101 the history view is used, and whether it has a BUNDLE_SERIES
            // column is checked first so that a missing column is never referenced.
            String colQuery = String.join(Constants.NEW_LINE,
                    "select count(*) FROM sys.dba_tab_columns",
                    "WHERE owner = 'SYS' and",
                    "table_name = 'DBA_REGISTRY_HISTORY' and",
                    "column_name = 'BUNDLE_SERIES';");
            // Unlike the other branches, this one makes a real query, which is why the method
            // declares SQLException.
            boolean hasCol = sql.simpleQuery(conName, colQuery, true).equals("1");
            query = String.format(
                    String.join(Constants.NEW_LINE,
                            "SELECT  NVL(TO_CHAR(action_time, 'DD-MM-YYYY HH24:MI:SS'),'0') ||'#'||",
                            "        NVL(action,'0')||'#'||",
                            "        NVL(bundle_series,'0')||'#'||",
                            "        NVL(comments,'0')||'#'||",
                            "        NVL(id,0)",
                            "FROM sys.dba_registry_history h1",
                            "WHERE action = 'APPLY' AND",
                            "      %s AND",
                            "      comments like '%%%s%%' AND",
                            "      not exists(SELECT 1 FROM SYS.DBA_REGISTRY_HISTORY h2",
                            "                 WHERE h1.id = h2.id AND",
                            "                 h1.action_time < h2.action_time AND",
                            "                 %s AND",
                            "                 h2.action = 'ROLLBACK')",
                            "order by action_time, comments;"
                    ),
                    hasCol ? "BUNDLE_SERIES in ('DBBP','DBRU','PSU')" : "1=1",
                    Utilities.convert_version_to_n_dots(version, 3),
                    hasCol ? "h2.BUNDLE_SERIES in ('DBBP','DBRU','PSU')" : "1=1"
            );
        }
        logger.info(lang.entxt("STOP"));
        return query;
    }

    /**
     * Trims the spaces around each comma separated pdb name,
     * e.g. "a, b,  c" becomes "a,b,c".
     *
     * @param rawPdbsIn raw input
     * @return the trimmed comma separated list
     */
    private String cleanPdbList(String rawPdbsIn) {
        // Works for any input: "" splits into one empty part, so the builder holds "," and
        // removing the last character yields "".
        StringBuilder sb = new StringBuilder();
        // split drops trailing empty strings, so "a,b," gives "a,b", while "a,,b" keeps an empty
        // name and gives "a,,b".
        for (String part : rawPdbsIn.split(",")) {
            sb.append(part.trim()).append(",");
        }
        // Removes the comma added after the last part.
        return sb.deleteCharAt(sb.length() - 1).toString();
    }

    /**
     * Generate the list of containers the user requested
     *
     * @param rawPdbsIn  raw input
     * @param version    version from which containers are gathered
     * @param listType   pdbs to keep the listed containers, otherwise they are excluded
     * @param excludePdbSeed whether PDB$SEED is left out of the list
     * @return list of all containers that should be touched by AutoUpgrade
     */
    public List<Container> generateInclusionList(String rawPdbsIn, String version, ConfigParameter listType, boolean excludePdbSeed) {
        // Returns null on any failure without morphing, so a failed call leaves the wrapper
        // unchanged; every successful path calls morph, which can happen only once per validator.
        logger.info(lang.entxt("UCM_10", oracleSid));
        List<Container> allContainersList = getAllContainersList(version);
        if (allContainersList == null) {
            return null;
        }
        logger.debug("Containers found " + allContainersList.toString());
        // Upper-casing makes the marker checks and the exact CDB$ROOT and PDB$SEED comparisons
        // work for lower-case input, for example "n/a" or "pdb$seed".
        String pdbsInput = pdbNamesCaseSensitive ? rawPdbsIn : rawPdbsIn.toUpperCase();
        String rawPdbs = cleanPdbList(pdbsInput);
        // "N/A", "*" or an empty list selects every container returned by the query.
        if (rawPdbs.equals("N/A") || rawPdbs.equals("*") || rawPdbs.equals("")) {
            logger.info(lang.entxt("UCM_11", this.oracleSid));
            // Ties later queries to the chosen containers; a second morph on this validator would
            // throw IllegalStateException.
            sql.morph(allContainersList);
            return allContainersList;
        } else {
            logger.info(lang.entxt("UCM_15", oracleSid, rawPdbs));
            // Runs after cleaning, so "pdb1, pdb2" is checked as "PDB1,PDB2" when names are not
            // case-sensitive.
            Matcher matcher = pdbListPattern.matcher(rawPdbs);
            if (!matcher.find()) {
                logger.error(lang.entxt("INVALID_VALUE", "pdbs", rawPdbs),
                        lang.txt("INVALID_VALUE", "pdbs", rawPdbs));
                StdUtil.errPrintln(lang.txt("INVALID_VALUE", "pdbs", rawPdbs));
                return null;
            }
            // Compared by reference to the ConfigParameters.pdbs constant; any other parameter
            // makes the list an exclusion list.
            if (listType == ConfigParameters.pdbs) {
                // A list of one or more PDBs
                List<Container> finalListOfContainers;
                for (String pdb : rawPdbs.split(",")) {
                    // CDB$ROOT and PDB$SEED are always accepted, because the container query skips
                    // con_id 1 and might not return the seed; any other name must match a returned
                    // container, ignoring case.
                    if (!pdb.equals("CDB$ROOT") && !pdb.equals("PDB$SEED")
                            && allContainersList.stream().noneMatch(c -> c.getName().equalsIgnoreCase(pdb))) {
                        logger.error(lang.entxt("UCV_INVALID_PDB", pdb, oracleSid),
                                lang.txt("UCV_INVALID_PDB", pdb, oracleSid));
                        StdUtil.errPrintln(lang.txt("UCV_INVALID_PDB", pdb, oracleSid));
                        return null;
                    }
                }
                // When the seed is not excluded, it is added in front of the selected PDBs if the
                // query returned it.
                if (excludePdbSeed) {
                    finalListOfContainers = removeContainersNotInUserList(allContainersList, rawPdbs, false);
                } else {
                    finalListOfContainers = removeContainersNotInUserList(allContainersList, rawPdbs, true);
                }
                sql.morph(finalListOfContainers);
                return finalListOfContainers;
            } else {
                // A list of one or more NO PDBs
                // Then remove all these containers from the list and return
                for (String pdb : rawPdbs.split(",")) {
                    if (!pdb.equals("CDB$ROOT") && !pdb.equals("PDB$SEED")
                            && allContainersList.stream().noneMatch(c -> c.getName().equalsIgnoreCase(pdb))) {
                        logger.error(lang.entxt("UCV_INVALID_PDB", pdb, oracleSid),
                                lang.txt("UCV_INVALID_PDB", pdb, oracleSid));
                        StdUtil.errPrintln(lang.txt("UCV_INVALID_PDB", pdb, oracleSid));
                        return null;
                    }
                }
                // Same validation as above, then every named container is dropped from the full
                // list.
                List<Container> finalListOfContainers = removeContainersInUserList(allContainersList, rawPdbs);
                sql.morph(finalListOfContainers);
                return finalListOfContainers;
            }
        }
    }

    /**
     * Keeps the order of the user's list, not the database order: "PDB2,PDB1" gives [PDB2, PDB1],
     * or [PDB$SEED, PDB2, PDB1] when the seed is included.
     */
    private List<Container> removeContainersNotInUserList(List<Container> containers, String rawPdbs, boolean includePdbSeed) {
        // Now we should re-write the list of containers and
        // leave the ones that match
        // user input
        List<Container> cleanList = new ArrayList<>();
        // A name given twice adds its container twice, since nothing is removed from cleanList
        // here.
        for (String pdbName : rawPdbs.split(",")) {
            for (Container container: containers) {
                if (pdbName.trim().compareToIgnoreCase(container.getName()) == 0) {
                    cleanList.add(container);
                }
            }
        }
        // The seed is added only if present among the containers, and contains() prevents a second
        // copy when the user already named it.
        if (includePdbSeed) {
            for (Container container: containers) {
                if (container.getName().compareToIgnoreCase("PDB$SEED") == 0) {
                    if (!cleanList.contains(container)) {
                        cleanList.add(0, container);
                    }
                    break;
                }
            }
        }
        return cleanList;
    }

    private List<Container> removeContainersInUserList(List<Container> containers, String rawPdbs) {
        // Starts from a copy so removals do not disturb the loop over the original list; a name
        // that matches nothing removes nothing.
        List<Container> cleanList = new ArrayList<>(containers);
        for (String pdbName : rawPdbs.split(",")) {
            for (Container container : containers) {
                if (pdbName.trim().compareToIgnoreCase(container.getName()) == 0) {
                    cleanList.remove(container);
                }
            }
        }
        return cleanList;
    }

    /**
     * Returns the containers with con_id above 1, so the root is never included; null means the
     * query failed.
     */
    private List<Container> getAllContainersList(String version) {
        String containersQuery;
        // Before Version.V12201 the application columns are filled with literals 'NO' and 'N/A',
        // so both queries yield ten ':_:'-separated fields and share the parsing below.
        if (Utilities.cmpVersions(version, Version.V12201) < 0) {
            containersQuery = String.join(System.lineSeparator(),
                    "select CON_ID||':_:'||",
                    "DBID||':_:'||",
                    "GUID||':_:'||",
                    "NAME||':_:'||",
                    "'NO:_:'||",
                    "'NO:_:'||",
                    "'NO:_:'||",
                    "'N/A:_:'||",
                    "'NO:_:'||",
                    "'NO'",
                    "from sys.v$containers where con_id > 1 order by con_id;");
        } else {
            containersQuery = String.join(System.lineSeparator(),
                    "select CON_ID||':_:'||",
                    "DBID||':_:'||",
                    "GUID||':_:'||",
                    "NAME||':_:'||",
                    "APPLICATION_ROOT||':_:'||",
                    "APPLICATION_PDB||':_:'||",
                    "APPLICATION_SEED||':_:'||",
                    "NVL(TO_CHAR(APPLICATION_ROOT_CON_ID),'N/A')||':_:'||",
                    "APPLICATION_ROOT_CLONE||':_:'||",
                    "PROXY_PDB",
                    "from sys.v$containers where con_id > 1 order by con_id;");
        }
        // Runs against the current connection with no container name and with the serveroutput
        // argument set to false.
        try {
            List<Container> containers = new ArrayList<Container>();
            List<String> rawLines = sql.quickSQL(null, containersQuery, false);
            for (String rawLine : rawLines) {
                // The ":_:" separator splits each row into the ten fields; the "YES" flags are
                // compared without case and the root con_id stays as text, "N/A" when null.
                String[] parts = rawLine.split(":_:");
                String conId = parts[0].trim();
                String dbid = parts[1].trim();
                String guid = parts[2].trim();
                String name = parts[3].trim();
                String applicationRoot = parts[4].trim();
                String applicationPDB = parts[5].trim();
                String applicationSeed = parts[6].trim();
                String applicationRootConId = parts[7].trim();
                String applicationRootClone = parts[8].trim();
                String proxyPdb = parts[9].trim();
                containers.add(Container.newContainer(
                        conId, dbid, guid, name,
                        applicationRoot.equalsIgnoreCase("YES"),
                        applicationPDB.equalsIgnoreCase("YES"),
                        applicationSeed.equalsIgnoreCase("YES"),
                        applicationRootConId,
                        applicationRootClone.equalsIgnoreCase("YES"),
                        proxyPdb.equalsIgnoreCase("YES")
                ));
            }
            return containers;
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the DBID and GUID as two strings; from Version.V121 on both come from v$containers,
     * otherwise the GUID slot holds the literal "N/A".
     */
    public String[] getDatabaseIds() throws SQLException {
        String dbidQuery;
        // findDBVersion runs queries of its own and may log errors before this query is built.
        if (Utilities.cmpVersions(findDBVersion(), Version.V121) >= 0) {
            dbidQuery = "select dbid || ':_:' || guid from v$containers;";
        } else {
            dbidQuery = "select dbid || ':_:' || 'N/A' from v$database;";
        }
        // The limit -1 keeps trailing empty fields, so "123:_:" gives ["123", ""] instead of just
        // ["123"].
        return sql.simpleQuery(dbidQuery).split(":_:", -1);
    }

    /**
     * Does a container with name {@param pdbName} exists?
     *
     * @param pdbName name of pdb
     * @param version version of database
     * @return true if pdb exists, False otherwise
     */
    public boolean hasPdb(String pdbName, String version) {
        // Since the root is never in the container list, CDB$ROOT is not found here, and a failed
        // container query also gives false.
        boolean pdbExists;
        List<Container> allContainersList = this.getAllContainersList(version);
        if (allContainersList == null) return false;
        for (Container pdb : allContainersList){
            // Uses the same case rule as the instance setting: an exact match when case-sensitive,
            // otherwise without case.
            if (pdbNamesCaseSensitive) {
                pdbExists = pdb.getName().equals(pdbName);
            } else {
                pdbExists = pdb.getName().equalsIgnoreCase(pdbName);
            }
            if (pdbExists) return true;
        }
        return false;
    }

    /**
     * The name is upper-cased and compared with upper(name), and an empty Optional means the query
     * returned null, for example when no such parameter exists or the query failed.
     */
    public Optional<String> getParameterValue(String param) {
        // single quotes are doubled so the name stays inside the SQL literal
        String paramQuery = "select value from v$parameter where upper(name)='" + param.toUpperCase().replace("'", "''") + "';";
        String paramValue = sql.simpleQueryNoError(paramQuery);
        return Optional.ofNullable(paramValue);
    }

    /**
     * Only the exact upper-case string "TRUE" enables case-sensitive names; "true", a missing
     * parameter or a failed query all give false.
     */
    private boolean initializeCaseSensitivePdbNames() {
        Optional<String> paramValue = this.getParameterValue("_pdb_name_case_sensitive");
        boolean pdbNamesCaseSensitive = paramValue.isPresent() && paramValue.get().equals("TRUE");
        if (pdbNamesCaseSensitive) {
            logger.info(lang.entxt("UCV_PDB_CASE_SENSITIVE_ENABLED", oracleSid));
        } else {
            logger.info(lang.entxt("UCV_PDB_CASE_SENSITIVE_DISABLED", oracleSid));
        }
        return pdbNamesCaseSensitive;
    }

    /**
     * Wraps the ExecuteSql instance used by this validator.
     * The instance can be replaced exactly once, through {@link #morph(List)},
     * by one that runs on a given list of containers; a second call
     * throws IllegalStateException.
     */
    private class MorphingSql {

        /**
         * Replaced by morph; every wrapper method forwards to the instance held at the time of the
         * call.
         */
        private ExecuteSql sql;
        /**
         * Set once by morph and never reset, so the wrapper cannot be narrowed again.
         */
        private boolean morphed = false;
        /**
         * Builds its own executor with no containers from the same environment as the inherited
         * one, independent of the instance given to DBValidable.
         */
        private MorphingSql(ExecutionEnv env) {
            sql = ExecuteSql.execNoConfig(env, logger, Collections.emptyList());
        }

        /**
         * Replace the wrapped ExecuteSql instance with a new one that contains
         * a list of {@link Container}s.
         * @param pdbs containers where the ExecuteSql instance should run
         *
         */
        private void morph(List<Container> pdbs) {
            // A second morph throws before anything is replaced, leaving the first container list
            // in force.
            if (morphed) throw new IllegalStateException();
            // Keeps the environment of the current instance and only attaches the container list.
            sql = ExecuteSql.execNoConfig(sql.getEnv(), logger, pdbs);
            morphed = true;
        }

        public String simpleQuery(String conName, String query, boolean logError) throws SQLException {
            return sql.simpleQuery(conName, query, logError);
        }

        public String simpleQuery(String query) throws SQLException {
            return sql.simpleQuery(query);
        }

        public String simpleQueryNoError(String conName, String query) {
            return sql.simpleQueryNoError(conName, query);
        }

        public String simpleQueryNoError(String query) {
            return sql.simpleQueryNoError(query);
        }

        public List<String> quickSQL(String conName, String query) throws SQLException {
            return sql.quickSQL(conName, query);
        }

        public List<String> quickSQL(String conName, String query, boolean serveroutput) throws SQLException {
            return sql.quickSQL(conName, query, serveroutput);
        }
    }
}
