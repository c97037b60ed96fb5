/*
 * Builds and runs a script that creates a pluggable database in the target CDB from an XML
 * descriptor, then marks the container as plugged in and saves the settings. The constructor fixes
 * the script path in the temp directory and the log path in the base directory, both built from
 * the lowercased database name and the target PDB name. It then picks the file-name conversion
 * option, using a valid one found in a script already on disk in place of the configured one.
 * action() creates target directories when needed, writes and runs the script, and records the
 * result.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.jobManager.JobManagerUtils;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.errors.UPG3004;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.PdbConversionOption;

public class CreatePluggableDatabase extends AbstractNonCDBToPDB implements DrainStep {

    private final String targetPdbName;
    private final String xmlDescFullPath;
    private final Path createPdbScript;
    private final Path createPdbLog;

    private final PdbConversionOption pdbConversionOption;

    /**
     * Creates an instance of Class CreatePluggableDatabase by receiving
     * the parameters from caller.
     *
     * @param nonCDBToPDBProperties Representation of the container that
     *                              is being un-plugged and plugged into the target
     *                              database.
     */
    public CreatePluggableDatabase(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);

        this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();

        this.xmlDescFullPath = nonCDBToPDBProperties.getXmlDescFullPath();

        // The PDB name is not lowercased, so database ORCL and PDB Pdb1 give createpdb_orcl_Pdb1
        // plus the SQL suffix; a rerun with the same names finds the same script.
        this.createPdbScript = Paths.get(upgcfg.path(Directories.TEMP_DIR.name()),
                "createpdb_" + upgcfg.getDbName().toLowerCase() + "_" + this.targetPdbName + Constants.FileType.SQL);

        this.createPdbLog = Paths.get(upgcfg.path(nonCDBToPDBProperties.getBaseDir().name()),
                "createpdb_" + upgcfg.getDbName().toLowerCase() + "_" + this.targetPdbName + Constants.FileType.LOG);

        // This must come after createPdbScript is assigned, because getConversionOption reads that
        // file.
        this.pdbConversionOption = this.getConversionOption();
        this.upgLogger.info(this.lang.entxt("CREATE_PDB_FILE_NAME_CONVERT", this.pdbConversionOption.getFileNameConvert()));
    }

    /**
     * Returns the configured option unless both the XML descriptor and an earlier script exist; in
     * that case it parses the fileNameConvertOption define line of the script so that the value on
     * disk is used on a rerun.
     */
    private PdbConversionOption getConversionOption() {

        final PdbConversionOption originalPdbOption = this.getPdbOptions().getConversionOption();

        final String originalExpression = originalPdbOption.getFileNameConvert();

        if (!Files.exists(Paths.get(this.getNonCDBToPDBProperties().getXmlDescFullPath()))) {
            return originalPdbOption;
        }

        if (!Files.exists(this.createPdbScript)) {
            return originalPdbOption;
        }

        try {

            final String contentOnDisk = Utilities.readFile(this.createPdbScript.toString());

            // Group 2 is the base option and group 3 is the rest up to the closing quote at the
            // end of the line; for example, define fileNameConvertOption = "COPY
            // FILE_NAME_CONVERT=('a','b')" gives COPY and FILE_NAME_CONVERT=('a','b'). The
            // optional Rem also matches the commented form that getScriptContent writes for
            // expressions over 200 characters.
            Pattern convertPattern = Pattern.compile("^(Rem\\s*)?define\\s*fileNameConvertOption\\s*=\\s*\"\\s*(NOCOPY|COPY)\\s*(.*?)\"$", Pattern.MULTILINE);
            Matcher convertMatcher = convertPattern.matcher(contentOnDisk);

            if (!convertMatcher.find()) {

                // This looser pattern is used only to quote the value found in the warning; it has
                // no Rem prefix, so a commented line that failed the strict pattern gets the
                // unknown-value warning.
                Pattern convertPatternSimple = Pattern.compile("^define\\s*fileNameConvertOption\\s*=\\s*(.*)$", Pattern.MULTILINE);
                Matcher convertMatcherSimple = convertPatternSimple.matcher(contentOnDisk);

                if (convertMatcherSimple.find()) {
                    this.upgLogger.warn(this.lang.entxt("CREATE_PDB_FILE_NAME_NO_MATCH",
                                    this.createPdbScript.toString(), convertMatcherSimple.group(1), originalExpression),
                            this.lang.txt("CREATE_PDB_FILE_NAME_NO_MATCH",
                                    this.createPdbScript.toString(), convertMatcherSimple.group(1), originalExpression));
                } else {
                    this.upgLogger.warn(this.lang.entxt("CREATE_PDB_FILE_NAME_NO_MATCH_UNKNOWN",
                                    this.createPdbScript.toString(), originalExpression),
                            this.lang.txt("CREATE_PDB_FILE_NAME_NO_MATCH_UNKNOWN",
                                    this.createPdbScript.toString(), originalExpression));

                }

                return originalPdbOption;
            }

            // With NOCOPY, any text after the keyword is ignored.
            if (convertMatcher.group(2).equals(PdbConversionOption.BaseOption.NOCOPY.name())) {
                return PdbConversionOption.createNoCopyInstanceForEmptyConfigFile();
            }

            final String userExpression = convertMatcher.group(3);
            // Only a COPY expression that passes validation replaces the configured option;
            // otherwise a warning is logged and the configured option is kept.
            final PdbConversionOption diskPdbOption = PdbConversionOption.createCopyInstanceForConfigFile(userExpression);

            if (diskPdbOption.validate(upgLogger, false)) {
                return diskPdbOption;
            }

            this.upgLogger.warn(this.lang.entxt("CREATE_PDB_FILE_NAME_NO_MATCH",
                            this.createPdbScript.toString(), userExpression, originalExpression),
                    this.lang.txt("CREATE_PDB_FILE_NAME_NO_MATCH",
                            this.createPdbScript.toString(), userExpression, originalExpression));

            return originalPdbOption;

        } catch (UpgException e) {
            this.upgLogger.warn(this.lang.entxt("FILE_NOT_READABLE", this.createPdbScript.toString()),
                    this.lang.txt("FILE_NOT_READABLE", this.createPdbScript.toString()));
            return originalPdbOption;
        }
    }

    @Override
    public void action() throws AutoUpgException {

        this.updateMessageAndDetails(this.getMessage(), this.lang.txt("CREATE_PDB"));
        this.upgLogger.info(this.lang.entxt("CREATE_PDB"));

        this.createTreeForTargetDestinations();

        this.upgLogger.info(this.lang.entxt("CREATE_PLUGGABLE_PDB",
                this.targetPdbName, this.upgcfg.getTargetCdb()));

        this.executeCreatePluggableDatabase();

        this.upgLogger.info(this.lang.entxt("CREATE_PLUGGABLE_PDB_SUCCESSFUL",
                this.targetPdbName, this.upgcfg.getTargetCdb()));

        this.getNonCDBToPDBProperties().getContainer().setPluggedIn(true);

        if (!this.upgcfg.isCdb()) {
            this.upgcfg.setCDBAfterPdbCreation(this.upgLogger);
        }

        JobManagerUtils.saveSettings();

        this.updateDetails(this.lang.txt("END_CREATE_PDB"));
        this.upgLogger.info(this.lang.entxt("END_CREATE_PDB"));
    }

    /**
     * Creates directories only for the noncdb2pdb, noncdb20 and sameverpdb work options with a
     * COPY option that has copy records, and only when NonCDBToPDBMeta stored usable values in the
     * job context.
     */
    private void createTreeForTargetDestinations() {

        this.upgLogger.info(this.lang.entxt("START"));

        boolean checkTargetPath = this.upgcfg.getWorkOption() == WorkOption.noncdb2pdb
                || this.upgcfg.getWorkOption() == WorkOption.noncdb20
                || this.upgcfg.getWorkOption() == WorkOption.sameverpdb;

        if (!checkTargetPath) {
            return;
        }

        if (this.pdbConversionOption.getBaseOption() == PdbConversionOption.BaseOption.NOCOPY) {
            return;
        }

        if (!this.pdbConversionOption.getCopyRecords().isPresent()) {
            return;
        }

        final List<PdbConversionOption.CRecord> cRecords = this.pdbConversionOption.getCopyRecords().get();

        // A missing or N/A temp file returns without a message.
        if (!this.getJobContext(ContextValues.noncdb_temp_file).isPresent()
                || this.getJobContext(ContextValues.noncdb_temp_file).get().equals("N/A")) {
            return;

        }

        // A missing or N/A file destination logs CPUX_M2 before returning.
        if (!this.getJobContext(ContextValues.target_cdb_file_dest).isPresent()
                || this.getJobContext(ContextValues.target_cdb_file_dest).get().equals("N/A")) {
            this.upgLogger.info(this.lang.entxt("CPUX_M2"));
            return;
        }

        final String tempfile = this.getJobContext(ContextValues.noncdb_temp_file).get();
        final String dbCreateFileDest = this.getJobContext(ContextValues.target_cdb_file_dest).get();

        CreatePDBUtils.createTempDir(cRecords, tempfile, dbCreateFileDest, this.upgLogger);

        this.upgLogger.info(this.lang.entxt("END"));
    }

    /**
     * Throws UPG3000 if writing reports failure or the file is still absent. When the script
     * fails, the method looks in the inherited errorList for a line starting with ORA-65005,
     * optionally after a dot, logs an extra error naming the log and script, and then rethrows the
     * original exception.
     */
    private void executeCreatePluggableDatabase() throws AutoUpgException {

        final boolean contentWritten = NonCDBToPDBHelper.createFileWithContent(
                this.createPdbScript, this.getScriptContent(), this.upgLogger
        );

        if (!contentWritten || !Files.exists(this.createPdbScript)) {
            throw new UPG3000();
        }

        try {
            this.execScript(createPdbScript, this.createPdbLog, this.unmatchablePattern, UPG3004::new, true);

        } catch (AutoUpgException e) {
            // Matches both "ORA-65005: ..." and ".ORA-65005: ..." at the start of a line.
            Pattern oraPattern = Pattern.compile("^\\.?ORA-65005:");
            Optional<String> ora65005 = errorList.stream().filter(line -> oraPattern.matcher(line).find()).findAny();
            if (ora65005.isPresent()) {
                upgLogger.error(lang.entxt("CREATE_PLUGGABLE_PDB_FAILED", targetPdbName, upgcfg.getTargetCdb(), createPdbLog.toString(), createPdbScript.toString()),
                        lang.txt("CREATE_PLUGGABLE_PDB_FAILED", targetPdbName, upgcfg.getTargetCdb(), createPdbLog.toString(), createPdbScript.toString())
                );
            }

            throw e;
        }
    }

    /**
     * When the conversion expression has more than 200 characters, it is put literally into the
     * create statement and its define line is prefixed with Rem. Otherwise the statement uses the
     * &fileNameConvertOption substitution variable. For example, a 250-character expression yields
     * a commented define and an inline literal.
     */
    private String getScriptContent() {

        final String copyExpression = this.pdbConversionOption.getCopyNoCopyExpression();

        final boolean expressionTooLong = copyExpression.length() > 200;

        final String scriptExpression = expressionTooLong ? copyExpression : "&fileNameConvertOption";

        // The five %s placeholders are filled later by String.format, in this order: PDB name, XML
        // path, conversion expression, clone clause and standby clause.
        final String createPdbContentPreformat = String.join(oracle.upgrade.commons.context.Constants.NEW_LINE,
                "set echo OFF",
                "set verify ON",
                "set define \"&\"",
                "",
                "",
                "Rem " + this.lang.txt("CREATE_PDB_SCRIPT_MSG1", upgcfg.getTargetCdb()),
                "define pdbName = \"%s\"",
                "",
                "",
                "Rem " + this.lang.txt("CREATE_PDB_SCRIPT_MSG2", this.targetPdbName),
                "define xmlFilePath = \"%s\"",
                "",
                "",
                "Rem " + this.lang.txt("CREATE_PDB_SCRIPT_MSG3"),
                (expressionTooLong ? "Rem " : "") + "define fileNameConvertOption = \"%s\"",
                "",
                "",
                "Rem " + this.lang.txt("CREATE_PDB_SCRIPT_MSG4"),
                "define asClone = \"%s\"",
                "",
                "",
                "Rem " + this.lang.txt("CREATE_PDB_SCRIPT_MSG5"),
                "define standbyClause = \"%s\"",
                "",
                "",
                "create pluggable database \"&pdbName\" &asClone using '&xmlFilePath' " + scriptExpression + " tempfile reuse &standbyClause;",
                "");

        final Container container = this.getNonCDBToPDBProperties().getContainer();

        // The GUID comes from the container, then from the db_guid job context value, and
        // otherwise is N/A.
        final String guid = container.getGuid().orElse(this.getJobContext(ContextValues.db_guid).orElse("N/A"));

        final String guidQUery = String.format("select 1 from v$containers where dbid=%s and guid='%s';", container.getDbid(), guid);

        final String output = this.getExecuteSql(true).simpleQueryNoError(guidQUery);

        // Any row from the dbid and GUID query makes the PDB be created AS CLONE; null or empty
        // output adds no clause.
        final String asClone = output == null || output.isEmpty() ? "" : "as clone";
        // Adds standbys=none only when the target is on Data Guard.
        final String standbyClause = this.upgcfg.isTargetOnDG() ? "standbys=none" : "";

        return String.format(
                createPdbContentPreformat,
                this.targetPdbName,
                this.xmlDescFullPath,
                this.pdbConversionOption.getCopyNoCopyExpression(),
                asClone,
                standbyClause);
    }

    @Override
    public void executeStep() throws AutoUpgException {
        this.action();
    }

    @Override
    public String getMessage() {
        return this.lang.txt("CREATE_PDB_MSG");
    }

}
