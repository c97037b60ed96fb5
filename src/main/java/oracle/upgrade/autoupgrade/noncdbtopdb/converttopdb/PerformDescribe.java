package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3001;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * Class : PerformDescribe
 *
 * Represents the action that runs the dbms_pdb describe procedure, or the unplug of the PDB, optionally
 * shutting down and reopening the database read only around it.
 */
public class PerformDescribe extends AbstractNonCDBToPDB implements DrainStep {
    /**
     * Full final location of the xml created by dbms_pdb.describe
     */
    private final String xmlDescFullPath;

    /**
     * Determines if this class should shut down the database and open it read only before the describe,
     * and shut it down again afterwards.
     */
    private final boolean useReadOnlyMode;

    /**
     * Detect if we will use the unplug mode, by using the unplug case and the read only mode flag.
     */
    private final boolean useUnplug;

    /**
     * Indicate if the target database will be the SID from upgcfg file or "con_name" from configuration file
     */
    private final String dbTarget;

    /**
     * Constructor
     *
     * @param nonCDBToPDBProperties properties of the non-CDB to PDB conversion
     * @param useReadOnlyMode       Flag to indicate if needs to open the DB in read only mode
     */
    public PerformDescribe(NonCDBToPDBProperties nonCDBToPDBProperties, boolean useReadOnlyMode) {
        super(nonCDBToPDBProperties);
        xmlDescFullPath = nonCDBToPDBProperties.getXmlDescFullPath();

        this.useReadOnlyMode = useReadOnlyMode;
        useUnplug = this.isUnplugCase && this.useReadOnlyMode;
        dbTarget = useUnplug ? conName : upgcfg.getSID();
    }

    /**
     * Executes this step. This does the following tasks:
     * -- shuts down the database and opens it read only
     * -- do a dbms_pdb.describe, or an unplug
     * -- invokes the method shutDB for shutdown the database.
     *
     * @throws AutoUpgException any error raised while executing this step
     */
    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(getMessage(), lang.txt("EXECUTING_DESCRIBE", xmlDescFullPath));
        upgLogger.info(lang.entxt("EXECUTING_DESCRIBE_DETAILS", this.xmlDescFullPath, this.useUnplug, this.useReadOnlyMode, isRAC));

        if (useReadOnlyMode) {
            if (isRAC && upgcfg.getWorkOption() == WorkOption.sameverpdb) {
                upgLogger.info(lang.entxt("SHUTTING_DOWN_DB_RAC", dbTarget));
                shutDbRAC(dbTarget);
                upgLogger.info(lang.entxt("RAC_IS_STOPPED"));
                pulse();

                upgLogger.info(lang.entxt("DISABLING_RAC", dbTarget));
                disableRAC(dbTarget);
                upgLogger.info(lang.entxt("RAC_IS_DISABLED", dbTarget));
            } else {
                upgLogger.info(lang.entxt("SHUTTING_DOWN_DB", dbTarget));
                shutDb(dbTarget);

                upgLogger.info(lang.entxt("DATABASE_IS_CLOSED"));
            }
            pulse();

            // In the unplug case the database is not reopened here
            if (!useUnplug) {
                upgLogger.info(lang.entxt("STARTING_DATABASE_RO"));
                startDBReadOnly();
                // Retrieve db_guid from v$containers and store it in the job
                setGuidInContext();
            }
            pulse();
        }

        // Run the describe: Unplug writes the descriptor while unplugging
        if (useUnplug) {
            execCode(this::unplugSQL);
        } else {
            execCode(this::execDescriptionSQL);
        }

        pulse();

        // Outside the unplug case, the DB opened read only is shut down again
        if (useReadOnlyMode && !useUnplug) {
            upgLogger.info(lang.entxt("SHUTTING_DOWN_DB", dbTarget));
            shutDb(dbTarget);
            upgLogger.info(lang.entxt("DATABASE_IS_CLOSED"));
            pulse();
        }
        updateDetails(lang.txt("END_DESCRIBE"));
        upgLogger.info(lang.entxt("END_DESCRIBE"));
    }

    /**
     * This is used to open the database in read only mode
     */
    private void startDBReadOnly() throws AutoUpgException {
        getDatabase(false).dbOpenReadOnly();
    }

    /**
     * Executes a block of code that may throw specific SQL exceptions. The error is appropriately reported
     *
     * @param codeToRun Code to run
     * @throws AutoUpgException Thrown for SQL errors
     */
    private void execCode(CodeExecutionSupplier codeToRun) throws AutoUpgException {
        try {
            codeToRun.runCode();
        } catch (SQLException e) {
            upgLogger.error(lang.entxt("DATABASE_ERROR", e.getErrorCode()), e);
            throw new UPG3001(e, e.toString());
        }
    }

    /**
     * Runs dbms_pdb.describe in the container conName.
     *
     * @throws SQLException SQL; general exception
     */
    void execDescriptionSQL() throws SQLException {
        upgLogger.info(lang.entxt("PERFORMING_DESCRIBE", this.dbTarget, xmlDescFullPath));
        getExecuteSql(false).quickSQL(conName, getDescriptorFileCreationString());
    }

    /**
     * Gets a formatted string with the path to place the descriptor xml file
     *
     * @return A String with the statement ready to be executed by sqlplus
     */
    private String getDescriptorFileCreationString() {
        return String.format("exec dbms_pdb.describe(pdb_descr_file => '%s');", xmlDescFullPath);
    }

    /**
     * Executes the unplug sql operations from CDB$ROOT. This includes:
     * -- unplug the PDB into the descriptor xml file
     * -- drop the PDB keeping its datafiles
     *
     * @throws SQLException SQL; general exception
     */
    private void unplugSQL() throws SQLException {
        upgLogger.info(lang.entxt("PERFORMING_UNPLUG", this.dbTarget, this.xmlDescFullPath));
        getExecuteSql(false).quickSQL("CDB$ROOT", getUnplugCodeString());
    }

    /**
     * Creates the unplug statement script and fill its parameters
     *
     * @return The two statements with the parameter information, one per line
     */
    private String getUnplugCodeString() {
        String code = String.join(Constants.NEW_LINE,
                "alter pluggable database %s unplug into '%s';",
                "drop pluggable database %s keep datafiles;"
        );

        return String.format(code, conName, xmlDescFullPath, conName);
    }

    /**
     * This method is responsible to shutdown the database, unless it is already closed.
     *
     * @throws AutoUpgException throws exception related without be able to shutdown the database.
     */
    private void shutDb(String target) throws AutoUpgException {
        Database db = getDatabase(false);

        DBStatus dbStatus = db.getDbStatus(target);

        upgLogger.info(lang.entxt("ANCP_M1", target));

        if (dbStatus == DBStatus.CLOSED) {
            upgLogger.info(lang.entxt("ANCP_M2", target, dbStatus.getColumnVal()));
        } else {
            upgLogger.info(lang.entxt("ANCP_M3", target));

            db.shutDownDatabase(target);

            upgLogger.info(lang.entxt("ANCP_M4", target, db.getDbStatus(target).getColumnVal()));
        }
    }

    /**
     * Stores the database guid from v$containers in the job context, if the container has no guid yet.
     */
    private void setGuidInContext() throws AutoUpgException {
        Container container = getNonCDBToPDBProperties().getContainer();
        if (container.getGuid().isPresent()) {
            return;
        }
        String guidQUery = "select guid from v$containers;";
        try {
            String guid = getExecuteSql(false).simpleQuery(guidQUery);
            this.addJobContext(ContextValues.db_guid, guid);
        } catch (SQLException e) {
            throw new AutoUpgException(e.getMessage(), e);
        }
    }

    /**
     * This method is responsible to shutdown the source RAC database.
     *
     * @throws AutoUpgException any error raised while shutting down the database
     */
    private void shutDbRAC(String source) throws AutoUpgException {
        upgLogger.info(lang.entxt("ANCP_M1", source));
        Database db = getDatabase(false);

        DispatcherHelperEngine.shutdownSourceRAC(new DispatcherHelper.DispatcherHelperBuilder()
                .db(db)
                .uc(upgcfg)
                .logger(upgLogger)
                .job(getJob().getJobId())
                .build());

        DBStatus dbStatus = db.getDbStatus(source);

        if (dbStatus == DBStatus.CLOSED) {
            upgLogger.info(lang.entxt("ANCP_M2", source, dbStatus.getColumnVal()));
        } else {
            upgLogger.info(lang.entxt("ANCP_M3", source));
            upgLogger.info(lang.entxt("ANCP_M4", source, db.getDbStatus(source).getColumnVal()));
        }
    }

    private void disableRAC(String source) throws AutoUpgException {
        upgLogger.info(lang.entxt("ANCP_M5", source));
        Database db = getDatabase(false);
        DispatcherHelperEngine.shutdownDisableSourceRAC(new DispatcherHelper.DispatcherHelperBuilder()
                .db(db)
                .uc(upgcfg)
                .logger(upgLogger)
                .job(getJob().getJobId())
                .build());
        upgLogger.info(lang.entxt("ANCP_M6", source));
    }

    /**
     * Method used to run the step. The {@code executeStep} does the same as {@code action}
     *
     * @throws AutoUpgException any error raised does not handled here, so it will be send to the caller
     */
    @Override
    public void executeStep() throws AutoUpgException {
        action();
    }

    @Override
    public String getMessage() {
        return lang.txt("EXECUTING_DESCRIBE_MSG");
    }

    /**
     * Functional interface used for anonymous/closure to call methods with SQLException, so
     * we could catch and handle all those errors globally.
     */
    @FunctionalInterface
    private interface CodeExecutionSupplier {
        void runCode() throws SQLException;
    }
}
