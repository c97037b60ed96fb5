/*
 * In deploy mode on the first execution, clones the remote non-CDBs and PDBs listed in the
 * configuration into the local database. It then rewrites the configuration so later steps use the
 * clones. For each prefix in the gear's builder map, processRemoteNonCDBs and processRemotePDBs
 * call copyDB for each listed database. copyDB checks the database link and copy settings, opens a
 * SQL client on the source home, runs DatabaseCloner and appends a ClonedDB to a shared list. If
 * anything was cloned, process replaces the prefix's pdbs list with the new names, sets the target
 * home to the source home and hands the list to the builder.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.migration.DatabaseCloner;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

public class MigrationAssistant extends CLILink {

    private final Language lang;
    /**
     * Assigned at the start of process and read by every helper, so the helpers must only run
     * after process has set it.
     */
    private UpgLogger logger = null;

    public MigrationAssistant() {
        super();
        this.lang = Language.getInstance();
    }

    @Override
    public void process(SettingsGear gear) {
        this.logger = gear.getLogger();
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP",
                                   this.getClass().getName()));
            this.nextLink(gear);
            return;
        }
        logger.debug(this.getClass().getName());
        final DeployMode deployMode = gear.getDeployMode();
        // only for deploy the migration assistant runs
        if (deployMode != DeployMode.DEPLOY) {
            this.nextLink(gear);
            return;
        }

        final Map<String, UpgradeConfigBuilder> map = gear.getBuilderMap();
        final FileParser parser = gear.getConfigFileParser();
        int migrations = 0;

        for (Map.Entry<String, UpgradeConfigBuilder> entry : map.entrySet()) {
            final String prefix = entry.getKey();
            // Both helpers below share this list, so non-CDB clones come first and PDB clones
            // follow, each in listing order.
            final List<ClonedDB> clonedDBs = new ArrayList<>();
            // migrate nonCDB if any
            processRemoteNonCDBs(entry,
                                 parser,
                                 gear.getLogsBase(),
                                 clonedDBs);
            // migrate pdbs if any
            processRemotePDBs(entry,
                              parser,
                              gear.getLogsBase(),
                              clonedDBs);
            // Prefixes with nothing cloned keep their configuration untouched. This also
            // guarantees that flatList never gets an empty list.
            if (clonedDBs.size() == 0) {
                continue;
            }
            migrations += clonedDBs.size();
            // overwrite the pdb list with the migrated databases
            final String pdbsKey = ConfigParameters.pdbs.getLocalKey(prefix);
            // For example, clones named PDB1 and PDB2 give 'PDB1,PDB2'. That value replaces both
            // the parser property and the pdbs parameter value for this prefix.
            final String newInclusionList = flatList(clonedDBs);
            parser.overwriteProperty(pdbsKey, newInclusionList);
            ConfigParameters.pdbs.setValue(prefix,
                                           newInclusionList,
                                           logger);
            // copy the source home to the target home
            final String sourceHomeKey = ConfigParameters.sourceHome.getLocalKey(prefix);
            final String targetHomeKey = ConfigParameters.targetHome.getLocalKey(prefix);
            // The target home becomes the source home value, or the literal 'N/A' when no source
            // home is set.
            parser.overwriteProperty(targetHomeKey,
                                     parser.getOrDefault(sourceHomeKey, "N/A"));
            // store the cloned databases in the upgrade configuration
            final UpgradeConfigBuilder builder = entry.getValue();
            builder.clonedDBs(clonedDBs);
        }
        logger.info(lang.entxt("MA_M4", migrations));
        this.nextLink(gear);
    }

    /**
     * Reads the comma-separated source non-CDB list for the prefix. The default 'N/A' means none
     * are configured, which is logged and ends the method. Each name goes to copyDB with nonCDB
     * true, exactly as split and without trimming.
     */
    private void processRemoteNonCDBs(final Map.Entry<String, UpgradeConfigBuilder> entry,
                                      final FileParser                              parser,
                                      final String                                  logsDirectory,
                                      final List<ClonedDB>                          clonedDBS) {
        final String prefix = entry.getKey();
        final String sourceNonCDBsKey = ConfigParameters.sourceNonCDBs.getLocalKey(prefix);
        final String nonCDBsStrList   = parser.getOrDefault(sourceNonCDBsKey, "N/A");
        if (nonCDBsStrList.equals("N/A")) {
            logger.info(lang.entxt("MA_M9", prefix));
            return;
        }
        logger.info(lang.entxt("MA_M6", prefix));
        final String[] nonCDBs = nonCDBsStrList.split(",");
        for (String nonCDB : nonCDBs) {
            copyDB(nonCDB, entry, parser, logsDirectory, clonedDBS, true);
        }

    }

    /**
     * Clones one remote database. Its own settings sit under the prefix, a dot and a parameter
     * name built from the lower-cased database name. A missing link throws at once. A missing copy
     * option is allowed only when the local db_create_file_dest is set. The three per-database
     * keys are deleted only after cloneDatabase returns, so if it throws they stay in the parser.
     */
    private void copyDB(final String                                  remoteDbName,
                        final Map.Entry<String, UpgradeConfigBuilder> entry,
                        final FileParser                              parser,
                        final String                                  logsDirectory,
                        final List<ClonedDB> clonedDBS,
                        final boolean nonCDB) {
        final String prefix = entry.getKey();
        // check dblink first
        final String sourceDbLinkKey = prefix + "." + ConfigParameters.sourceDbLink.getName(remoteDbName.toLowerCase());
        final String sourceDbLink = parser.getOrDefault(sourceDbLinkKey, "N/A");
        if (sourceDbLink.equals("N/A")) {
            throw new ConfigurationError(lang.txt("MA_M8", prefix));
        }
        // create the link and the sql client
        final DBLink dbLink = createDbLink(sourceDbLink, prefix);
        // A new SQL client is created for every database cloned, each against the same prefix's
        // source home and SID.
        final ExecuteSql sql  = createMinSqlClient(prefix, parser, logsDirectory);
        final String targetPdbCopyOptionKey = prefix + "."
                                            + ConfigParameters.targetPdbCopyOption.getName(remoteDbName.toLowerCase());
        final String targetPdbCopyOption = parser.getOrDefault(targetPdbCopyOptionKey, "N/A");
        // make sure we can use db_create_file_dest
        final boolean dbCreateFileDest = isDbCreateFileDestDefined(sql, prefix);
        // When both are unset, configuration fails with the prefix and the client's SID. If only
        // the parameter is set, 'N/A' is passed on to DatabaseCloner as the copy option.
        if (!dbCreateFileDest && targetPdbCopyOption.equals("N/A")) {
            throw new ConfigurationError(lang.txt("MA_M5", prefix, sql.getEnv().getOracleSid()));
        }
        final String targetPdbNameKey = prefix + "."
                                            + ConfigParameters.targetPdbName.getName(remoteDbName.toLowerCase());
        final String targetPdbName = parser.getOrDefault(targetPdbNameKey, "N/A");
        // clone the database
        final DatabaseCloner cloner = DatabaseCloner.newInstance(sql,
                                                                 remoteDbName,
                                                                 dbLink,
                                                                 targetPdbCopyOption,
                                                                 targetPdbName,
                                                                 logsDirectory);
        logger.info(lang.entxt("MA_M2", remoteDbName, prefix));
        StdUtil.println(lang.txt("MA_M2", remoteDbName, prefix));
        final String newPDB = cloner.cloneDatabase();

        // The ClonedDB keeps the new local name together with the remote name, link and copy
        // option. The nonCDB flag tells the two source kinds apart.
        clonedDBS.add(new ClonedDB(newPDB, nonCDB, dbLink, remoteDbName, targetPdbCopyOption));
        StdUtil.println(lang.txt("MA_M1", remoteDbName, newPDB, prefix));
        logger.info(lang.txt("MA_M1", remoteDbName, newPDB, prefix));
        // eliminate the migration assistant attributes from the configuration
        parser.deleteProperty(targetPdbCopyOptionKey);
        parser.deleteProperty(targetPdbNameKey);
        parser.deleteProperty(sourceDbLinkKey);
    }

    /**
     * Builds an environment from the prefix's SID, source Oracle home and optional TNS and LDAP
     * admin directories, with the log directory given to setEnvPath. It returns a SQL executor
     * built with an empty list. SID, TNS and LDAP fall back to 'N/A', while the Oracle home is
     * read with getPropertyValue and has no default.
     */
    private ExecuteSql createMinSqlClient(final String     prefix,
                                          final FileParser parser,
                                          final String     logDirectory) {
        // process the SID, ORACLE_HOME, TNS_ADMIN and LDAP_ADMIN keys
        final String sidKey = ConfigParameters.sid.getLocalKey(prefix);
        final String oracleSid = parser.getOrDefault(sidKey, "N/A");

        final String oracleHomeKey = ConfigParameters.sourceHome.getLocalKey(prefix);
        final String tnsAdminKey = ConfigParameters.sourceTnsAdminDir.getLocalKey(prefix);
        final String ldapAdminKey = ConfigParameters.sourceLdapAdminDir.getLocalKey(prefix);

        // process parameter values of the current upgrade
        String oracleHome = parser.getPropertyValue(oracleHomeKey);
        String tnsAdmin = parser.getOrDefault(tnsAdminKey, "N/A");
        String ldapAdmin = parser.getOrDefault(ldapAdminKey, "N/A");

        ExecutionEnv env = new ExecutionEnv.ExecutionEnvBuilder(oracleHome)
                .oracleSid(oracleSid).oracleBase(" ").tnsAdmin(tnsAdmin)
                .ldapAdmin(ldapAdmin)
                .setEnvPath(logDirectory)
                .build();
        return ExecuteSql.execNoConfig(env, this.logger,
                                       Collections.emptyList());
    }

    /**
     * PDBs come from the regular pdbs list, so they are migrated only if some key under the prefix
     * contains the source database link parameter name; otherwise the list is left as it is. Once
     * such a key exists, every listed PDB goes through copyDB. Any PDB without its own link key
     * stops the run with a ConfigurationError.
     */
    private void processRemotePDBs(final Map.Entry<String, UpgradeConfigBuilder> entry,
                                   final FileParser                              parser,
                                   final String                                  logsDirectory,
                                   final List<ClonedDB>                          clonedDBS) {
        logger.info(lang.entxt("START"));
        final String prefix = entry.getKey();
        final String pdbsKey = ConfigParameters.pdbs.getLocalKey(prefix);
        final String remotePDBs = parser.getOrDefault(pdbsKey, "N/A");
        if (remotePDBs.equals("N/A")) {
            return;
        }
        // verify if contains at least one link
        boolean sourceDblinkFound = false;
        // Properties keys are typed as Object, so each is cast to String. A key matches if it
        // starts with the prefix and a dot and contains the link parameter name anywhere.
        for (Object obj : parser.getProperties().keySet()) {
            final String key = (String)obj;
            if (   key.startsWith(prefix + ".")
                && key.contains(ConfigParameters.sourceDbLink.getName())) {
                sourceDblinkFound = true;
                logger.info(lang.entxt("MA_M10", prefix));
                break;
            }
        }
        if (!sourceDblinkFound) {
            logger.info(lang.entxt("MA_M9", prefix));
            return;
        }
        // if a remotePDB is found we must migrate
        logger.info(lang.entxt("MA_M6", prefix));
        final String[] remotePDBsArray  = remotePDBs.split(",");
        for (String pdbName : remotePDBsArray) {
            copyDB(pdbName, entry, parser, logsDirectory, clonedDBS, false);
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * nvl maps an unset parameter to 'n/a', so any other returned value means the parameter is
     * defined. A SQLException is logged and rethrown as a ConfigurationError for the prefix.
     */
    private boolean isDbCreateFileDestDefined(final ExecuteSql sql, final String prefix) {
        try {
            final String dbCreateFileDest = sql.simpleQuery("select nvl(value,'n/a') from v$parameter where name='db_create_file_dest';");
            return !dbCreateFileDest.equals("n/a");
        } catch (SQLException serr) {
            logger.error(serr.getMessage(), serr);
            throw new ConfigurationError(lang.txt("MA_M11", prefix));
        }
    }

    /**
     * Parses a link setting made of a name optionally followed by a number. For 'mylink 300',
     * group 1 is 'mylink' and group 2 is ' 300', which is trimmed to 300. 'mylink' alone gives 0,
     * and 'my link' fails the match and throws. A number too large for int makes parseInt throw
     * NumberFormatException.
     */
    private DBLink createDbLink(final String sourceDbLinkStr, final String prefix) {
        // link name and reconnection time has the form linkname reconnect_time
        final Pattern pattern = Pattern.compile("^([\\w_-]+)(\\s*\\d+)?$");
        final Matcher matcher = pattern.matcher(sourceDbLinkStr);
        if (!matcher.find()) {
            throw new ConfigurationError(lang.txt("MA_M10", prefix));
        }
        final String linkName = matcher.group(1);
        final int refreshRate;
        if (matcher.group(2) == null) {
            refreshRate = 0;
        } else  {
            refreshRate = Integer.parseInt(matcher.group(2).trim());
        }
        return DBLink.newInstance(linkName, refreshRate);
    }

    /**
     * Appends a comma after each name and then deletes the final one; a single clone 'PDB1' gives
     * 'PDB1'. The list must be non-empty, since deleteCharAt(-1) would throw.
     */
    private String flatList(final List<ClonedDB> clonedDBList) {
        final StringBuilder sb = new StringBuilder();
        for (ClonedDB db : clonedDBList) {
            sb.append(db.getName()).append(",");
        }
        // eliminate the last comma
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

}
