/*
 * Base for one step of a non-CDB to PDB conversion, holding the settings every step reads and the
 * helpers they share. A subclass implements action and typically writes a SQL script, then hands
 * it to execScript. execScript starts a SQL process logged in to CDB$ROOT, collects error output
 * into errorList and turns it into the exception the step supplies. For plug-in problems, it can
 * instead build that message from error rows of PDB_PLUG_IN_VIOLATIONS, read through the target
 * CDB connection and parsed into PluginViolation objects. All state comes from the
 * NonCDBToPDBProperties passed in.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.errors.UPG3007;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.Stoppable;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Abstract task to categorize the execution of a conversion from non-CDB to PDB.
 *
 */
public abstract class AbstractNonCDBToPDB extends BackBone implements Stoppable {

    /*
     *  All the data related with the conversion of a NonCDB to a PDB and the
     *  corresponding logger.
     */
    private final NonCDBToPDBProperties nonCDBToPDBProperties;
    /*
     * The error List contains logs from each process executed
     */
    final List<String> errorList = new ArrayList<>();
    /**
     * Specific logger for the PDB json.
     */
    final UpgLogger upgLogger;
    /**
     * The upgcfg information (json).
     */
    final UpgradeConfig upgcfg;
    /**
     * The stage in which we are
     */
    final Stage stage;
    
    final Language lang = Language.getInstance();

    final boolean isRAC;
    
    final String conName;
    
    final boolean isUnplugCase;

    /**
     * Cannot match a line that has any text. It is passed as ignorePattern when no error output
     * should be treated as expected.
     */
    final Pattern unmatchablePattern = Pattern.compile("$^");

    /**
     * Copies everything it needs from the properties once. upgcfg must be assigned before the work
     * option and RAC lookups that read it.
     */
    AbstractNonCDBToPDB(NonCDBToPDBProperties nonCDBToPDBProperties) {
        this.nonCDBToPDBProperties = nonCDBToPDBProperties;
        this.upgLogger = nonCDBToPDBProperties.getLogger();
        this.upgcfg = nonCDBToPDBProperties.getUc();
        this.stage = this.getNonCDBToPDBProperties().getStage();
        this.setJobId(nonCDBToPDBProperties.getConvertJob());
        // With the unplugPlug work option, steps work in the converted container itself; with
        // every other option they work in CDB$ROOT. isUnplugCase below repeats the same test.
        this.conName = upgcfg.getWorkOption() == WorkOption.unplugPlug
                ? nonCDBToPDBProperties.getContainer().getName()
                : "CDB$ROOT";
        this.isRAC = upgcfg.getRACInfo().isClusterwareResource();
        this.isUnplugCase = upgcfg.getWorkOption() == WorkOption.unplugPlug;
    }
    
    /**
     * Main action REQUIRED to be implemented by each step
     * @throws AutoUpgException Exception and unchecked exception.
     */
    public abstract void action() throws AutoUpgException;

    /**
     * Returns the object with all the properties related with non-CDB to PDB conversions.
     *
     * @return The {@link NonCDBToPDBProperties} object with all the data related with
     * the conversion.
     */
    public NonCDBToPDBProperties getNonCDBToPDBProperties() {
        return nonCDBToPDBProperties;
    }
    
    /**
     * Executes a SQL script ensuring that unknown errors are reported as well.
     * It can optionally treat the plugin compatibility rows in PDB_PLUG_IN_VIOLATIONS as errors in the
     * case there are no explicit ones.
     *
     * @param pathCmd              SQL script to execute
     * @param pathOut              Output for the execution of the SQL script
     * @param ignorePattern        Pattern to match the expected errors
     * @param error                Exception to throw with all the errors
     * @param includePluginsErrors Whether to report generic error messages or apply heuristics to add PDB_PLUG_IN_VIOLATIONS for error
     *                             descriptions
     * @throws AutoUpgException Wrong execution with errors or stopped execution.
     */
    void execScript(Path pathCmd, Path pathOut, Pattern ignorePattern, Function<String, AutoUpgException> error,
                    boolean includePluginsErrors) throws AutoUpgException {

        try {
            upgLogger.info(lang.entxt("EXECUTING_STMT_FROM_NCDB", pathCmd.getFileName().toString()));
            ExecuteSql executeSqlCDB = this.getExecuteSql(true);
            // Create new process to execute the script
            //
            ExecuteProcess execProcess = new ExecuteProcess(executeSqlCDB.getEnv(), upgLogger);
            // Always logs in to CDB$ROOT, whatever conName holds; a script has to switch container
            // itself.
            Process process = execProcess.startNonSilentSqlProcessWithLogin(upgcfg, "CDB$ROOT");
            // Recorded in the shared properties, the same object whose abort flag is checked after
            // the script ends.
            this.getNonCDBToPDBProperties().addProcess(process);
            // Validate the errors that the process generates.
            //
            NonCDBToPDBHelper.stdoutReader(process, pathOut, errorList, ignorePattern, upgLogger);
            executeSqlCDB.executeSqlScript(process, "CDB$ROOT", pathCmd.toString(), false);

            // Checked before the error list, so a run that exits non-zero after an abort reports
            // UPG3007 instead of a database error.
            if (process.exitValue() != 0 && this.getNonCDBToPDBProperties().isAbortInitiated()) {
                throw new UPG3007();
            }

            // errorList is an instance field and is not cleared here, so entries stay from any
            // earlier call on the same step.
            if (errorList.size() != 0) {
                upgLogger.error(lang.entxt("DATABASE_ERROR", errorList));
                if (includePluginsErrors) {
                    // Uses the pending plug-in violations as the message. When none are found this
                    // passes an empty string to the step's exception factory.
                    throw error.apply(getPluginViolationExceptionMessage());
                } else {
                    // Only the first collected error becomes the exception text; the full list is
                    // in the log line above.
                    throw error.apply(errorList.get(0));
                }
            }
        } catch (IOException e) {
            upgLogger.warn(lang.entxt("IO_ERROR"), e);
            throw new AutoUpgException(e.getMessage(), e);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag before converting the interruption into an
            // AutoUpgException.
            Thread.currentThread().interrupt();
            upgLogger.error(lang.entxt("SR_INTERRUPTION"));
            throw error.apply("#" + ie.getMessage());
        }
    }


    /**
     * Retrieve all plugin violations as {@link PluginViolation}
     *
     * @return list of fully-retrieved {@link PluginViolation} from PDB_PLUG_IN_VIOLATIONS
     */
    List<PluginViolation> getPDBPlugInViolations(boolean onlyPendingRows) throws SQLException {

        String queryDelimiter = ":_:";
        // Each returned row is one violation with its nine columns joined by the delimiter, which
        // keeps the row a single string for quickSQL.
        List<String> plugInViolationRows = getExecuteSql(true).quickSQL(getPluginViolationQuery(queryDelimiter, onlyPendingRows));
        upgLogger.info(lang.entxt("NCP_M1", plugInViolationRows.size()));
        List<PluginViolation> plugInViolations = new ArrayList<>();
        for (String row : plugInViolationRows) {
            // The query also appends a trailing delimiter, which split drops. For example,
            // "P1:_:c:_:ERROR:_:65:_:1:_:m:_:PENDING:_:a:_:3:_:" yields exactly nine columns.
            String[] columns = row.split(queryDelimiter);
            // Columns follow the select order: error_number, line and con_id (indexes 3, 4 and 8)
            // are parsed as integers.
            PluginViolation violation = new PluginViolation(
                    columns[0],
                    columns[1],
                    columns[2],
                    Integer.parseInt(columns[3]),
                    Integer.parseInt(columns[4]),
                    columns[5],
                    columns[6],
                    columns[7],
                    Integer.parseInt(columns[8]));
            plugInViolations.add(violation);
        }

        return plugInViolations;
    }

    List<String> getPluginViolationsReport() {
        try {
            // Only PENDING rows are reported; each becomes one report line.
            return getPDBPlugInViolations(true).stream()
                    .map(PluginViolation::getReportableString)
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            upgLogger.error(lang.entxt("DATABASE_ERROR", e.getErrorCode()), e);
            // A failed query still yields one line, the exception text, so the caller's message is
            // never empty because of it.
            return Collections.singletonList(e.toString());
        }
    }
    
    /**
     * Generate an exception string with all the plugin violations.
     * 
     * @return A String with the plugin violations
     */
    String getPluginViolationExceptionMessage() {
        // Joins one report line per violation. The result is empty only when the query succeeded
        // and found no pending error rows.
        String violations = String.join(Constants.NEW_LINE, getPluginViolationsReport());
        // PDB_PLUG_IN_VIOLATIONS are logged as a warning.
        String errorText;
        if (!violations.isEmpty()) {
            String targetPdbName = this.nonCDBToPDBProperties.getTargetPdbName();
            String pluginViolations = lang.entxt("PLUGIN_VIOLATIONS",  targetPdbName, this.upgcfg.getTargetCdb(), violations);
            upgLogger.warn(pluginViolations, lang.txt("PLUGIN_VIOLATIONS",  targetPdbName, this.upgcfg.getTargetCdb(), violations));
            // The returned text starts with "#"; an empty result tells execScript's caller that
            // there were no violations.
            errorText = "#" + pluginViolations;
        } else {
            errorText = "";
        }
        return errorText;
    }

    private String getPluginViolationQuery(String queryDelimiter, boolean onlyPendingRows) {
        String targetPdbName = this.getNonCDBToPDBProperties().getTargetPdbName();
        // Escape quotes so the name stays a single SQL literal
        String escapedPdbName = targetPdbName == null ? null : targetPdbName.replace("'", "''");
        // Selects only ERROR rows, optionally only PENDING ones, for the target PDB name compared
        // case-insensitively, oldest first.
        return String.join(Constants.NEW_LINE,
                "select name || '" + queryDelimiter + "' ||",
                "       cause || '" + queryDelimiter + "' ||",
                "       type || '" + queryDelimiter + "' ||",
                "       error_number || '" + queryDelimiter + "' ||",
                "       line || '" + queryDelimiter + "' ||",
                "       message || '" + queryDelimiter + "' ||",
                "       status || '" + queryDelimiter + "' ||",
                "       action || '" + queryDelimiter + "' ||",
                "       con_id || '" + queryDelimiter + "'",
                "from PDB_PLUG_IN_VIOLATIONS ",
                "where type = 'ERROR' and ",
                (onlyPendingRows ? ("status = 'PENDING'") : "1=1") + " and",
                "upper(name) = upper('" + escapedPdbName + "')",
                "order by time;");
    }

    /**
     * Returns the SQL executor for the target CDB or for the original database.
     *
     * @param targetCDB boolean Indicates if the operation is in the target CDB or not.
     * @return The {@link ExecuteSql} for the requested database.
     */
    final ExecuteSql getExecuteSql(boolean targetCDB) {
        // true selects the connection to the target CDB, false the one to the database being
        // converted.
        if (targetCDB) {
            return this.nonCDBToPDBProperties.getTargetCDBSql();
        } else {
            return this.nonCDBToPDBProperties.getOriginalDBSql();
        }
    }

    final Database getDatabase(boolean targetCDB) {
        // Same choice as getExecuteSql, but returns the Database object.
        if (targetCDB) {
            return this.nonCDBToPDBProperties.getTargetCDBDB();
        } else {
            return this.nonCDBToPDBProperties.getOriginalDB();
        }
    }

    PDBOptions getPdbOptions(){
        // Options are looked up for the container being converted.
        return this.upgcfg.getPdbOptions(nonCDBToPDBProperties.getContainer());
    }

    int queryResultCount(BiPredicate<PluginViolation, UpgradeConfig> predicate) throws AutoUpgException {
        // The check applies the predicate to each plug-in violation; only the number of matches is
        // returned.
        CheckPluginCompatibility check = new CheckPluginCompatibility(this.getNonCDBToPDBProperties(), predicate);
        try {
            return check.getQueryResults().size();
        } catch (SQLException e) {
            upgLogger.warn("EXCEPTION_ERROR", e);
            // A failed query becomes UPG3000, carrying the SQLException as its cause.
            throw new UPG3000(e);
        }
    }

    @Override
    public void stopNow() {
        // Only reports that the step can be aborted in a limited way: it logs the message and
        // prints it to standard output. Nothing here ends a running process.
        final var taskName = Utilities.getClassName(this.getClass());
        upgLogger.info(lang.entxt("LIMITED_ABORT_MSG", taskName), lang.txt("LIMITED_ABORT_MSG", taskName));
        StdUtil.println(lang.txt("LIMITED_ABORT_MSG", taskName));
    }
}
