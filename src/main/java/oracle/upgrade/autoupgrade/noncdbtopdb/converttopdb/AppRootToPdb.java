/*
 * Runs approot_to_pdb.sql in the new PDB only when the plug-in violations show it is still
 * pending. The step writes a small script that switches to the target PDB, runs the script from
 * the target home and restarts the PDB. It then executes that script through execScript, treating
 * every error line as a failure. When nothing is pending, it just logs that the run is not needed.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BiPredicate;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.errors.UPG3010;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Execute approot_to_pdb.sql script if required.
 */
public class AppRootToPdb extends AbstractNonCDBToPDB {

    private final String targetPdbName;

    private final Path appRootScript;

    private final Path appRootLog;


    public AppRootToPdb(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();

        // For database DB1 and PDB PDB1 the name begins approottopdb_db1_PDB1. Only the database
        // name is lowercased, and the file lives in TEMP_DIR.
        this.appRootScript = Paths.get(this.upgcfg.path(Directories.TEMP_DIR.name()),
                "approottopdb_" + this.upgcfg.getDbName().toLowerCase()
                        + "_" + this.targetPdbName + Constants.FileType.SQL);

        // Same base name as the script, placed in the properties' base directory; the script
        // spools its own output here too.
        this.appRootLog = Paths.get(this.upgcfg.path(nonCDBToPDBProperties.getBaseDir().name()),
                "approottopdb_" + this.upgcfg.getDbName().toLowerCase()
                        + "_" + this.targetPdbName + Constants.FileType.LOG);
    }

    @Override
    public void action() throws AutoUpgException {

        updateMessageAndDetails(
                lang.txt("EXECUTING_APP_ROOT_TO_PDB_MSG"),
                lang.txt("EXECUTING_APP_ROOT_TO_PDB")
        );
        upgLogger.info(lang.entxt("EXECUTING_APP_ROOT_TO_PDB"));

        // Any PENDING violation caused by APP_ROOT_TO_PDB triggers the run; zero matches skips it.
        if (appRootScriptPending()) {

            boolean contentWritten = NonCDBToPDBHelper.createFileWithContent(appRootScript, getScriptContent(), upgLogger);

            if (contentWritten && Files.exists(appRootScript)) {
                // unmatchablePattern makes every error count, errors raise UPG3010, and plug-in
                // violations are not used for the message.
                execScript(appRootScript, appRootLog, unmatchablePattern, UPG3010::new, false);
            } else {
                // Also raised when the write reports success but the file is not there afterwards.
                throw new UPG3000();
            }
        } else {
            upgLogger.infoBoth("APP_ROOT_TO_PDB_NOT_NEEDED");
        }
    }

    /**
     * Checks whether approot_to_pdb has to be executed, i.e. whether there is any
     * PDB_PLUG_IN_VIOLATION in PENDING status caused by APP_ROOT_TO_PDB
     *
     * @return boolean for script execution marking
     */
    private boolean appRootScriptPending() throws AutoUpgException {

        // The config argument is unused; only the violation's cause and status decide.
        BiPredicate<PluginViolation, UpgradeConfig> predicate = (violation, uc) ->
                violation.hasCause(PluginViolation.PluginCause.APP_ROOT_TO_PDB)
                && violation.getStatus() == PluginViolation.Status.PENDING;

        return queryResultCount(predicate) > 0;
    }

    /**
     * Builds the script that runs approot_to_pdb.sql in the target PDB and
     * then restarts that PDB.
     *
     * @return script content
     */
    private String getScriptContent() {
        // The container is set again after the script, so the close and open below act on the
        // target PDB and restart it. The empty last element ends the script with a newline.
        final String appRootScriptContentPreFormat =
                String.join(oracle.upgrade.commons.context.Constants.NEW_LINE,
                        "spool %s",
                        "alter session set container=\"%s\";",
                        "start %s/rdbms/admin/approot_to_pdb.sql",
                        "alter session set container=\"%s\";",
                        "alter pluggable database close;",
                        "alter pluggable database open;",
                        "spool off",
                        "");

        // Argument order matches the placeholders: spool file, PDB name, target home, PDB name
        // again.
        return String.format(appRootScriptContentPreFormat,
                appRootLog.toString(),
                targetPdbName,
                upgcfg.getTargetHome(),
                targetPdbName);
    }
}
