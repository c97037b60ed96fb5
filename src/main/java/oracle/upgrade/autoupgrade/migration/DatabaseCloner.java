package oracle.upgrade.autoupgrade.migration;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The Database cloner class, handles its creation, and stopping of cloning process.
 */
public class DatabaseCloner {
    private final Language lang = Language.getInstance();

    private final ExecuteSql sql;
    private final String remoteDatabase;
    private final String targetPdbNameLocalName;
    private final DBLink dbLink;
    private final String fileNameConvert;
    private final UpgLogger logger;

    /**
     * The constructor.
     *
     * @param sql               A connection to the remote database link connection Container database.
     * @param remoteDatabase    The remote database name to be cloned.
     * @param dbLink            The database link name.
     * @param fileNameConvert   The file name convert.
     * @param logsBase          The base directory of the logs.
     * @param targetPdbNameLocalName The target local PDB name.
     */
    private DatabaseCloner(ExecuteSql sql, String remoteDatabase, DBLink dbLink,
                           String fileNameConvert, String logsBase, String targetPdbNameLocalName) {
        this.sql = sql;
        this.remoteDatabase = remoteDatabase;
        this.dbLink = dbLink;
        this.fileNameConvert = fileNameConvert;
        this.logger = new UpgLoggerBuilder(logsBase).newAppender("copydb_" + remoteDatabase + ".log")
                .create();
        if(targetPdbNameLocalName.equals("N/A"))
            this.targetPdbNameLocalName = remoteDatabase;
        else
            this.targetPdbNameLocalName = targetPdbNameLocalName;
    }

    /**
     * Create a new instance of the DataBaseCloner.
     * @param sql               A connection to the remote database link connection Container database.
     * @param remotePDB         The remote Pluggable database name .
     * @param dbLink            The database link name.
     * @param fileNameConvert   The file name convert.
     * @param targetPdbNameLocal The target local PDB name.
     * @param logsBase          The base directory of the logs.
     * @return The instance.
     */
    public static DatabaseCloner newInstance(ExecuteSql sql, String remotePDB, DBLink dbLink,
                                             String fileNameConvert, String targetPdbNameLocal, String logsBase) {
        return new DatabaseCloner(sql, remotePDB, dbLink, fileNameConvert, logsBase, targetPdbNameLocal);
    }

    /**
     * Starts the clone operation.
     */
    public String cloneDatabase() {
        try {
            logger.info(lang.entxt("START"));
            if(pdbAlreadyExists()) return targetPdbNameLocalName;

            // Clone the PDB
            cloneRemoteDatabase();

            logger.info(lang.entxt("END"));
        }
        finally {
            logger.stopLogger();
        }
        return targetPdbNameLocalName;
    }

    /**
     * Stops the refresh operation and opens the Database on upgrade.
     */
    public void stopRefresh() {
        logger.info(lang.entxt("START"));
        try {
            // stop refresh
            List<String> stopRefresh =
                    Arrays.asList("ALTER PLUGGABLE DATABASE " + targetPdbNameLocalName + " REFRESH MODE NONE;",
                            "ALTER PLUGGABLE DATABASE " + targetPdbNameLocalName + " OPEN UPGRADE;");
            String stopSql = String.join(Constants.NEW_LINE, stopRefresh);
            logger.info(stopSql);
            List<String> out =sql.quickSQL(stopSql);
            logger.info(String.join(Constants.NEW_LINE, out));
        } catch (SQLException sqlErr) {
            logger.error(sqlErr.getMessage(), sqlErr);
        }
        logger.info(lang.entxt("END"));
        logger.stopLogger();
    }

    /**
     * Opens and synchs the remote the PDB creation.
     */
    private void cloneRemoteDatabase() {
        try {
            String cloneDbCommand = createPluggableCode();
            logger.info(lang.entxt("DBC_M2", remoteDatabase));
            List<String> out =sql.quickSQL(cloneDbCommand);
            logger.info(String.join(Constants.NEW_LINE, out));
            logger.info(lang.entxt("DBC_M3", remoteDatabase, targetPdbNameLocalName));
        } catch (SQLException sqlErr) {
            logger.error(sqlErr.getMessage(), sqlErr);
            logger.error(lang.entxt("DBC_M1", remoteDatabase), sqlErr);
            throw new ConfigurationError(lang.txt("DBC_M1", remoteDatabase));
        }
    }

    private boolean pdbAlreadyExists() {
        logger.info(lang.entxt("START"));
        try{
            List<String> pdbCount = Collections.singletonList(
                    "select count(1) from v$containers where upper(name)=upper('"+
                            targetPdbNameLocalName+"');");
            List<String> out = sql.quickSQL(String.join(Constants.NEW_LINE, pdbCount));
            if(out.isEmpty()) return false;
            if(out.get(0).equals("0")) return false;
            logger.info(lang.entxt("END"));
            return true;
        }catch (SQLException sqlErr){
            logger.warn(sqlErr.getMessage(), sqlErr);
        }
        return false;
    }

    private void dropPDB(){
        try{
            List<String> sqlDrop =
                    Arrays.asList("ALTER PLUGGABLE DATABASE " + targetPdbNameLocalName + " CLOSE;",
                            "DROP PLUGGABLE DATABASE "+targetPdbNameLocalName+" INCLUDING DATAFILES;"
                    );
            List<String> out = sql.quickSQL(String.join(Constants.NEW_LINE, sqlDrop));
            logger.info(String.join(Constants.NEW_LINE, out));
        }catch (SQLException e){
            logger.warn(e.getMessage(), e);
        }
    }
    /**
     * Creates the open synchronized code used to create the PDB.
     * @return The create code.
     */
    private String createPluggableCode() {
        String copyCommand = String.join(System.lineSeparator(),
                Arrays.asList("CREATE PLUGGABLE DATABASE {targetPdbNameLocal}",
                        "FROM {remoteDatabase}@{databaseLink} {fileNameConvert}",  "REFRESH MODE MANUAL;" ));
        Map<String, String> map = new HashMap<>();
        map.put("targetPdbNameLocal", targetPdbNameLocalName);
        map.put("remoteDatabase", remoteDatabase);
        map.put("databaseLink", dbLink.getName());
        if(fileNameConvert.equals("N/A"))
            map.put("fileNameConvert", "");
        else
            map.put("fileNameConvert", fileNameConvert);

        for (Map.Entry<String, String> e : map.entrySet()) {
            String replace = "{" + e.getKey() + "}";
            copyCommand = copyCommand.replace(replace, e.getValue());
        }
        return copyCommand;
    }
}
