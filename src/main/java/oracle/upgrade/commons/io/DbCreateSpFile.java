package oracle.upgrade.commons.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.errors.UPG1407;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * It creates the SPFILE for the target DB home from the PFile.
 */
@SuppressWarnings("Duplicates")
public final class DbCreateSpFile {

    // Language props
    private final Language lang = Language.getInstance();
    private final String targetHome;
    private final String sid;
    private final String afterUpgradePfile;
    private final String duringUpgradePfile;
    private final String dbName;
    private String oraBaseConfig = "";            // oraBaseConfig = TargetOracleBaseConfig
    private String sqlRetBuffer = "";
    private String exceptionString = null;
    public final String STARTMSG = lang.entxt("START");
    public final String STOPMSG = lang.entxt("STOP");
    public final String BEGINMSG = lang.entxt("BEGIN");
    public final String ENDMSG = lang.entxt("END");

    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final ExecuteSql executeSql;
    private final CheckForErrors checkForErrors;
    private final String part;

    /**
     * Constructor
     *
     * @param upgCfg          Upgrade configuration
     * @param logger          Logger object
     * @param executeSql      An SQL executor
     * @param checkForErrors  An error checker
     */
    public DbCreateSpFile(UpgradeConfig upgCfg, UpgLogger logger, ExecuteSql executeSql, CheckForErrors checkForErrors) {
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.executeSql = executeSql;
        this.checkForErrors = checkForErrors;
        this.targetHome = upgCfg.getTargetHome();
        this.sid = upgCfg.getSID();
        this.afterUpgradePfile = PFileLocation.getAfterPFileLocation(upgCfg);
        this.duringUpgradePfile = PFileLocation.getDuringPFileLocation(upgCfg);
        this.dbName = upgCfg.getDbName().toLowerCase();
        if (Constants.IS_WINDOWS) {
            this.part = "database";
        } else {
            this.part = "dbs";
        }
    }

    /**
     * Main worker
     *
     * @return 0 If the functions succeeds, 1 otherwise
     * @throws AutoUpgException If something fails
     */
    public int createSpfileFromAfterPfile() throws AutoUpgException {
        String spLocation;
        Path initFile;
        int retStat;

        logger.info(STARTMSG);
        logger.info(BEGINMSG + lang.entxt("CREATE_SP"));

        try {

            oraBaseConfig = upgCfg.getTargetOracleBaseConfig();

            // Get the init.ora file for the target DB
            initFile = this.getInitFilePath();

            // Get spfile location from the init.ora
            spLocation = this.getSpFileLocation(initFile);

            // Get a default SPFILE location if not in the init.ora file
            spLocation = this.getDefaultSpFileLocation(spLocation);

            // Execute create SP command
            retStat = this.createSpfileFromAfterPfile(spLocation);

            // Check the exit status
            this.checkStatus(retStat);

        } catch (IOException e) {

            // Print a message to the log file and console
            retStat = 1;
            logger.info(lang.entxt("CREATE_SP_FAIL"), lang.txt("CREATE_SP_FAIL"));
            final String msgeng = lang.entxt("IOEXCEPTION_ERROR") + e.getMessage();
            final String msgloc = lang.txt("IOEXCEPTION_ERROR");
            logger.error(msgeng, e, msgloc);
            this.exceptionString = new UPG1407().getError() + "#" + lang.txt("CREATE_SP_FAIL") + " " +
                dbName + " " +  msgloc + e.getMessage();

        }

        // return
        logger.info(ENDMSG + lang.entxt("CREATE_SP"));
        logger.info(STOPMSG);

        return retStat;

    }

    /**
     * Create SP from during pfile
     * @return 0 if it succeeds, 1 otherwise
     * @throws AutoUpgException If something fails
     */
    public int createSpfileFromDuringPfile() throws AutoUpgException {

        logger.info(lang.entxt("START"));

        String spLocation = String.join(Constants.FILE_SEP, upgCfg.getTargetOracleBaseConfig(),
                this.part, "spfile" + upgCfg.getSID() + ".ora");
        logger.info(lang.entxt("DCS_M3", spLocation));

        // Create SPFILE from the PFILE
        String createSPSqlCmd = String.format("CREATE SPFILE='%s' FROM  PFILE='%s';" + Constants.NEW_LINE, spLocation,
                duringUpgradePfile);
        List<String> sqlCommands = new ArrayList<>();
        logger.info(STARTMSG);

        sqlCommands.add(createSPSqlCmd);
        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null,true);
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        int retStat = checkForErrors.checkBuf(null, sqlRetBuffer);
        logger.info(STOPMSG);
        logger.info(lang.entxt("END"));

        return retStat;

    }

    // ==========================================================================
    //
    //  HELPER TOOLS
    //
    // ==========================================================================

    /**
     * Get the init.ora file location for the target database.
     *
     * @return The init.ora file path
     */
    private Path getInitFilePath() {

        // Variables
        Path initFile;
        final String targetConfig = (this.oraBaseConfig != null) ? this.oraBaseConfig : this.targetHome;
        logger.info(STARTMSG);

        // Build the init path
        if (Constants.IS_WINDOWS) {
            initFile = Paths.get(targetConfig, "database", "init"+sid+".ora");
        } else {
            initFile = Paths.get(targetConfig, "dbs", "init"+sid+".ora");
        }
        logger.info(lang.entxt("SP_INIT_FILE", initFile.toString()));

        // Done
        logger.info(STOPMSG);
        return initFile;

    }

    /**
     * Obtain the default spfile location if not in the init.ora file
     *
     * @param spLocation A SPFILE location
     */
    private String getDefaultSpFileLocation(String spLocation) {

        // Variables
        String spRetLocation = spLocation;
        String targetConfig;
        String msgeng;
        logger.info(STARTMSG);

        // Get a default spfile location
        if (spRetLocation == null) {

            // Build default path
            targetConfig = (this.oraBaseConfig != null) ? this.oraBaseConfig : this.targetHome;
            if (Constants.IS_WINDOWS) {
                spRetLocation = targetConfig + Constants.FILE_SEP + "database" + Constants.FILE_SEP +
                        "spfile" + this.sid + ".ora";
            } else {
                spRetLocation = targetConfig + Constants.FILE_SEP + "dbs" + Constants.FILE_SEP +
                        "spfile" + this.sid + ".ora";
            }

            // Done
            msgeng = lang.entxt("SP_FILENAME", dbName, spRetLocation);
            logger.info(msgeng);
        }
        logger.info(STOPMSG);

        return spRetLocation;
    }

    /**
     * Get SPFILE from the init.ora file terms of OracleBase and OracleHome.
     *
     * @param initFile An init.ora file location
     * @return SPFile, if this function fails, it returns null.
     * @throws IOException If access or file input/output fails
     */
    private String getSpFileLocation(Path initFile) throws IOException {

        String currentLine;
        int idx;
        String spFileLocation = null;
        String targetConfig;
        logger.info(STARTMSG);

        targetConfig = (this.oraBaseConfig != null) ? this.oraBaseConfig : this.targetHome;


        // Check that the file is readable
        if (Files.isReadable(initFile)) {

            try (BufferedReader reader = Files.newBufferedReader(initFile , StandardCharsets.UTF_8)) {

                // Get the SPFILE
                while ((currentLine = reader.readLine()) != null) {
                    if (currentLine.trim().toLowerCase(Locale.ENGLISH).startsWith("spfile")) {
                        logger.info(lang.entxt("SP_ORIG_INIT_FILE", currentLine));

                        // Get the actual DB file
                        spFileLocation = currentLine.substring(currentLine.indexOf("=") + 1).trim();

                        // Remove comments
                        idx = spFileLocation.indexOf("#");
                        if (idx != -1) {
                            spFileLocation = spFileLocation.substring(0 , idx).trim();
                        }

                        // Replace the DB home variable with the actual DB home and ORACLE_BASE
                        spFileLocation = spFileLocation.replace(upgCfg.getSourceHome() , targetConfig);
                        spFileLocation = spFileLocation.replace(upgCfg.getSourceBase() , targetConfig);

                        // Replace single and double quotes
                        spFileLocation = spFileLocation.replace("'" , "");
                        spFileLocation = spFileLocation.replace("\"" , "");

                        // Done
                        logger.info(lang.entxt("SP_RETURN_INIT_FILE", spFileLocation));
                        break;
                    }
                }
            }

        } else {
            logger.info(lang.entxt("FILE_NOT_READABLE", initFile), lang.txt("FILE_NOT_READABLE", initFile));
        }

        logger.info(STOPMSG);
        return spFileLocation;

    }

    /**
     * Create the SPFILE from within DB
     *
     * @param spLocation A SPFILE location
     * @return 0 If the function succeeds, 1 otherwise
     */
    private int createSpfileFromAfterPfile(String spLocation) {

        // Create SPFILE from the PFILE
        String createSPSqlCmd =   "CREATE SPFILE='" + spLocation +
                "' FROM  PFILE='" + this.afterUpgradePfile + "';\n";
        List<String> sqlCommands = new ArrayList<>();
        logger.info(STARTMSG);

        sqlCommands.add(createSPSqlCmd);
        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null,true);
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        int retStat = checkForErrors.checkBuf(null, sqlRetBuffer);
        logger.info(STOPMSG);

        return retStat;

    }

    /**
     * Check the status
     *
     * @param retStat Return status from the function
     */
    private void checkStatus(final int retStat) {

        logger.info(STARTMSG);

        if (retStat != 0) {
            logger.error(lang.entxt("CREATE_SP_FAIL"), lang.txt("CREATE_SP_FAIL"));
            this.exceptionString = new UPG1407().getError() + "#" + lang.txt("CREATE_SP_FAIL") + " " +
                this.dbName + " " + this.sqlRetBuffer;
        } else {
            logger.info(lang.entxt("CREATE_SP_SUCCEED"), lang.txt("CREATE_SP_SUCCEED"));
        }

        logger.info(STOPMSG);

    }
}
