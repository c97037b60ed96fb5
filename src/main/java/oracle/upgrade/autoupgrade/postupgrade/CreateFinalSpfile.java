/*
 * Recreates the target database's spfile from the after-upgrade pfile as a post-upgrade step.
 * executeStep first shuts the database down (only when the spfile is not on ASM) and removes this
 * instance's local spfile. It then either creates the spfile locally through DbCreateSpFile or,
 * for a clusterware-registered database, takes an ASM or filesystem path that creates it and
 * spreads the result to the other nodes. Per-instance status and exception maps, with every RAC
 * node seeded as PENDING in the constructor, are updated along the way and read by getDetails and
 * getENDetails to build the report.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.ASMUtils;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.errors.UPG1517;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.DbCreateSpFile;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.rac.ClusterwareUtils;
import oracle.upgrade.commons.rac.SpFileUtils;
import oracle.upgrade.commons.sql.ExecuteSql;

public class CreateFinalSpfile extends BackBone implements PostUpgradeStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final DbCreateSpFile dbCreateSpFile;
    private final String dbs;
    private final Database db;

    /**
     * Keyed by instance name; each RAC node starts as PENDING and moves to SUCCESS or FAILURE as
     * the work reaches it.
     */
    private final Map<String, PostActions.PostStatus> spfileStatusMap = new HashMap<>();
    /**
     * Holds an exception only for instances set to FAILURE; the detail methods read it only in
     * that case.
     */
    private final Map<String, Exception> spfileExceptionMap = new HashMap<>();

    public CreateFinalSpfile(UpgradeConfig uc,
                             UpgLogger logger,
                             int jobId) {
        this.uc = uc;
        this.logger = logger;
        this.setJobId(jobId);
        this.db = Database.useTarget(logger, uc, Stage.POSTUPGRADE.toString());
        CheckForErrors checkForErrors = new CheckForErrors(uc.getTargetHome(), uc.getSID(), logger, uc.getSID(), jobId, Stage.POSTUPGRADE.name());
        dbCreateSpFile = new DbCreateSpFile(uc, logger, ExecuteSql.execFromTarget(logger, uc), checkForErrors);
        uc.getRACInfo().getNodes().forEach(instance -> {
            spfileStatusMap.put(instance.getInstanceName(), PostActions.PostStatus.PENDING);
        });
        // Windows keeps parameter files in a 'database' directory under the Oracle base config,
        // other platforms in 'dbs'; every local spfile and pfile path below is built from this
        // value.
        if (Constants.IS_WINDOWS) {
            this.dbs = "database";
        } else {
            this.dbs = "dbs";
        }
    }

    /**
     * Non-clusterware path: builds the spfile through DbCreateSpFile and records the outcome under
     * uc.getInstanceName(). On failure the cause is wrapped in UPG1517, stored in the exception
     * map and rethrown, which ends the step.
     */
    private void recreateSpfileLocally() throws AutoUpgException {
        String dbname = uc.getSID();
        try {
            logger.info(lang.entxt("START", dbname));
            dbCreateSpFile.createSpfileFromAfterPfile();
            spfileStatusMap.put(uc.getInstanceName(), PostActions.PostStatus.SUCCESS);
        } catch (AutoUpgException e) {
            logger.error(lang.entxt("FINAL_SPFILE_CREATION_FAIL", e), e, lang.txt("FINAL_SPFILE_CREATION_FAIL", e));
            spfileStatusMap.put(uc.getInstanceName(), PostActions.PostStatus.FAILURE);
            AutoUpgException exception = new UPG1517(e);
            spfileExceptionMap.put(uc.getInstanceName(), exception);
            throw exception;
        }
        logger.info(lang.entxt("STOP"));
        spfileStatusMap.put(uc.getInstanceName(), PostActions.PostStatus.SUCCESS);
    }

    /**
     * Clusterware path: the current instance's spfile location decides between ASM and filesystem
     * handling. RAC_CREATED_SPFILE_IN_TARGET enters the job context only if that handling returns
     * without throwing.
     */
    private void recreateSpfileOuterNodes() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        Instance myInstance = SpFileUtils.getCurrentInstance(uc);
        boolean isASM = SpFileUtils.isASM(myInstance);
        if (isASM) {
            ASMWork(myInstance);
        } else {
            filesystemWork(myInstance);
        }
        addJobContext(RollBackList.RAC_CREATED_SPFILE_IN_TARGET.name(), ":)");
        logger.info(lang.entxt("END"));
    }

    private void filesystemWork(Instance myInstance) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // When all nodes read one shared filesystem spfile, a single creation serves them all;
        // otherwise every node needs its own file.
        if (SpFileUtils.allNodesShareFilesystemSPfile(uc)) {
            singleSPFileOnFilesystem(myInstance);
        } else {
            multipleSPFilesOnFilesystem(myInstance);
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Only the current instance's status is set here, even though the spfile is shared, so the
     * other nodes stay PENDING in the report.
     */
    private void singleSPFileOnFilesystem(Instance myInstance) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        try {
            SpFileUtils.createSPfileOnce(uc, logger, PFileLocation.getAfterPFileLocation(uc));
            spfileStatusMap.put(myInstance.getInstanceName(), PostActions.PostStatus.SUCCESS);
        } catch (SQLException sqlE) {
            logger.error(sqlE.getMessage(), sqlE);
            spfileStatusMap.put(myInstance.getInstanceName(), PostActions.PostStatus.FAILURE);
            spfileExceptionMap.put(myInstance.getInstanceName(), sqlE);
            throw new UPG1517(sqlE);
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Creates spfile<instance>.ora locally by running the SQL from SpFileUtils.spfileCreation
     * against the target, then copies that file to every other node. A failure creating the local
     * file aborts with UPG1517. A failed copy is only marked FAILURE for that node, and the loop
     * goes on.
     */
    private void multipleSPFilesOnFilesystem(Instance myInstance) throws AutoUpgException {
        logger.info(lang.entxt("START"));

        String afterUpgradePfile = PFileLocation.getAfterPFileLocation(uc);
        String spfileName = "spfile" + myInstance.getInstanceName() + ".ora";
        // local spfile.
        Path spfileDestinyFSF = Paths.get(uc.getTargetOracleBaseConfig(), dbs, spfileName);
        try {
            // An existing spfile at the destination is deleted first; an IOException here becomes
            // a plain AutoUpgException.
            if (Files.exists(spfileDestinyFSF)) {
                logger.info(lang.entxt("CFS_M13", myInstance.getHostName(), spfileDestinyFSF.toString(), "spfile"));
                Files.delete(spfileDestinyFSF);
            }
        } catch (IOException e) {
            throw new AutoUpgException(e.getMessage());
        }
        String spfileDestinyFS = spfileDestinyFSF.toString();
        String sqlCode = SpFileUtils.spfileCreation(spfileDestinyFS, afterUpgradePfile);
        ExecuteSql sql = ExecuteSql.execFromTarget(logger, uc);
        // Let's create the sp file on the node we are connected.
        try {
            logger.info(lang.entxt("CFS_M1", myInstance.getHostName(), sqlCode));
            logger.info(lang.entxt("CFS_M2", myInstance.getHostName(), String.join(Constants.NEW_LINE, sql.quickSQL(sqlCode))));
            spfileStatusMap.put(myInstance.getInstanceName(), PostActions.PostStatus.SUCCESS);
        } catch (SQLException sqlE) {
            logger.error(sqlE.getMessage(), sqlE);
            spfileStatusMap.put(myInstance.getInstanceName(), PostActions.PostStatus.FAILURE);
            spfileExceptionMap.put(myInstance.getInstanceName(), sqlE);
            throw new UPG1517(sqlE);
        }
        // Example: with inst1 on this node and inst2 elsewhere, spfileinst1.ora is created here
        // and copied to inst2's host as spfileinst2.ora in the same config directory.
        for (Instance instance : uc.getRACInfo().getNodes()) {
            if (instance.equals(myInstance)) {
                // This is the node we have created.
                logger.info(lang.entxt("CFS_M11", instance.getHostName()));
                continue;
            }
            String spfileNameO = "spfile" + instance.getInstanceName() + ".ora";
            Path spfileDestinyFSFO = Paths.get(uc.getTargetOracleBaseConfig(), dbs, spfileNameO);
            try {
                ClusterwareUtils.copyTo(spfileDestinyFS, spfileDestinyFSFO.toString(), instance.getHostName(), logger);
                spfileStatusMap.put(instance.getInstanceName(), PostActions.PostStatus.SUCCESS);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                spfileStatusMap.put(instance.getInstanceName(), PostActions.PostStatus.FAILURE);
                spfileExceptionMap.put(instance.getInstanceName(), e);
            }
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Works out an ASM destination, creates the spfile once from the after-upgrade pfile, and,
     * when the current spfile name matches the database name, may write a pfile pointing to it.
     * spfileDestinyASM is not passed to createSPfileOnce; it is used only in the pointer
     * comparison in makePfilePointer.
     */
    private void ASMWork(Instance myInstance) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("CFS_M3", myInstance.getHostName()));
        logger.info(lang.entxt("CFS_M5", myInstance.getHostName(), myInstance.getSpfile()));
        String spfileDestinyASM;
        // If spfile is already a pointer, we can create spfile in the spfile location.
        String suffix = "spfile" + uc.getDbName() + ".ora";
        logger.info(lang.entxt("CFS_M1", myInstance.getHostName(), "suffix=" + suffix));
        // Example: with dbName SALES, a spfile of +DATA/SALES/spfileSALES.ora ends with the
        // suffix, so the destination is SpFileUtils.getSpfileLocation of it joined with
        // spfileSALES.ora. +DATA/SALES/PARAMETERFILE/spfile.1.2 does not end with it, so the
        // destination is the text before the first slash, +DATA.
        boolean spfileCanBeAnAlias = myInstance.getSpfile().endsWith(suffix);
        logger.info(lang.entxt("CFS_M1", myInstance.getHostName(), "spfileCanBeAnAlias=" + spfileCanBeAnAlias));
        if (spfileCanBeAnAlias) {
            // is an alias. Create it on this location.
            spfileDestinyASM = SpFileUtils.getSpfileLocation(myInstance.getSpfile()) + Constants.FILE_SEP + suffix;
        } else {
            // is an non normal alias. Create a file in the DG part.
            spfileDestinyASM = myInstance.getSpfile().substring(0, myInstance.getSpfile().indexOf("/"));
        }
        String afterUpgradePfile = PFileLocation.getAfterPFileLocation(uc);
        try {
            SpFileUtils.createSPfileOnce(uc, logger, afterUpgradePfile);
            spfileStatusMap.put(myInstance.getInstanceName(), PostActions.PostStatus.SUCCESS);
        } catch (SQLException sqlE) {
            logger.error(sqlE.getMessage(), sqlE);
            spfileStatusMap.put(myInstance.getInstanceName(), PostActions.PostStatus.FAILURE);
            spfileExceptionMap.put(myInstance.getInstanceName(), sqlE);
            throw new UPG1517(sqlE);
        }
        // A pointer is looked up only in the alias case; if findASMPointer returns null, no pfile
        // is written.
        if (spfileCanBeAnAlias) {
            // if spfile is a pointer, let's check if it has to be used for pfile.
            logger.info(lang.entxt("CFS_M6", myInstance.getHostName(), afterUpgradePfile));
            String existingPointerInFile = findASMPointer(myInstance.getHostName(), afterUpgradePfile);
            if (existingPointerInFile != null) {
                makePfilePointer(myInstance, spfileDestinyASM, existingPointerInFile);
            }
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Deletes init<instance>.ora from the local parameter directory and writes a new two-line
     * pfile in its place: a timestamp comment and an spfile='...' entry. It then copies that file
     * to every other node as init<that instance>.ora. A copy failure is recorded for that node
     * only and does not stop the loop.
     */
    private void makePfilePointer(Instance myInstance, String spfileDestinyASM, String pointer) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // no need to overwrite the after pfile because this is an upgraded pfile only pointing to the spfile loc.
        String dbs;
        if (Constants.IS_WINDOWS) {
            dbs = "database";
        } else {
            dbs = "dbs";
        }
        String pfileName = "init" + myInstance.getInstanceName() + ".ora";
        Path pfileLocation = Paths.get(uc.getTargetOracleBaseConfig(), dbs, pfileName);
        try {
            if (Files.exists(pfileLocation)) {
                logger.info(lang.entxt("CFS_M13", myInstance.getHostName(), pfileLocation, "pfile"));
                Files.delete(pfileLocation);
            }
        } catch (IOException e) {
            throw new AutoUpgException(e.getMessage());
        }
        String pointerValue;
        // The comparison ignores case; on a match the computed ASM destination's spelling is
        // written, otherwise the pointer found in the files is written as is.
        if (spfileDestinyASM.equalsIgnoreCase(pointer)) {
            pointerValue = spfileDestinyASM;
        } else {
            pointerValue = pointer;
        }
        List<String> lines = Arrays.asList("# created by AutoUpgrade " + LocalDateTime.now().toString(),
                "spfile='" + pointerValue + "'");
        // CREATE with TRUNCATE_EXISTING makes the file hold exactly these two lines, whether or
        // not one is present.
        StandardOpenOption[] options = {StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE};
        try {
            logger.info(lang.entxt("CFS_M9", myInstance.getHostName(), pfileLocation.toString()));
            Files.write(pfileLocation, lines, options);
        } catch (IOException e) {
            throw new AutoUpgException(e.getMessage());
        }
        for (Instance instance : uc.getRACInfo().getNodes()) {
            // another for pfile part.
            if (instance.equals(myInstance)) {
                // This is the node we have created.
                logger.info(lang.entxt("CFS_M11", instance.getHostName()));
                continue;
            } else {
                logger.info(lang.entxt("CFS_M12", instance.getHostName()));
            }
            String oPfileName = "init" + instance.getInstanceName() + ".ora";
            Path oPfileLocation = Paths.get(uc.getTargetOracleBaseConfig(), dbs, oPfileName);
            logger.info(lang.entxt("CFS_M10", instance.getHostName(), oPfileLocation.toString()));
            try {
                ClusterwareUtils.copyTo(pfileLocation.toString(), oPfileLocation.toString(), instance.getHostName(), logger);
                spfileStatusMap.put(instance.getInstanceName(), PostActions.PostStatus.SUCCESS);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                spfileStatusMap.put(instance.getInstanceName(), PostActions.PostStatus.FAILURE);
                spfileExceptionMap.put(instance.getInstanceName(), e);
            }
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Chooses the spfile pointer for the new pfile. It first reads the pointer kept in the
     * after-upgrade pfile, then any spfile= line in the target's init<SID>.ora. If the target file
     * has no pointer, or its pointer does not match the generated-name form
     * +<dg>...spfile.<n>.<n>, the after-upgrade pfile's pointer is returned, which may be null.
     * IOExceptions become AutoUpgException.
     */
    private String findASMPointer(String hostname, String afterUpgradePfile) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        try {
            // Matches a line such as #ignored[*.spfile='+DATA/X/spfileX.ora']; the greedy group
            // runs up to the last ']', and findPointer strips the quotes, giving
            // +DATA/X/spfileX.ora.
            Pattern pfilePointer = Pattern.compile("#ignored\\[*.spfile=(.*)]", Pattern.CASE_INSENSITIVE);
            String pointerOnOldInitFile = findPointer(pfilePointer, afterUpgradePfile, hostname);
            logger.info(lang.entxt("CFS_M20", hostname, pointerOnOldInitFile));
            Pattern existingPointer = Pattern.compile(".*spfile=(.*)", Pattern.CASE_INSENSITIVE);
            String initFile = String.join(Constants.FILE_SEP, uc.getTargetOracleBaseConfig(), dbs, "init" + uc.getSID() + ".ora");
            String existingPointerInInitFileOnTarget = findPointer(existingPointer, initFile, hostname);
            logger.info(lang.entxt("CFS_M20", hostname, existingPointerInInitFileOnTarget));
            if (existingPointerInInitFileOnTarget == null) {
                return pointerOnOldInitFile;
            }
            Pattern pointerIsNotAnAlias = Pattern.compile("\\+.*spfile\\.\\d+\\.\\d+");
            Matcher m = pointerIsNotAnAlias.matcher(existingPointerInInitFileOnTarget);
            if (!m.find()) {
                logger.info(lang.entxt("CFS_M19", hostname, pointerOnOldInitFile));
                return pointerOnOldInitFile;
            } else {
                String posixSep = "/";
                // For a generated name, the directory is <diskgroup>/<dbName>/PARAMETERFILE in
                // upper case. For example, +data/sales/parameterfile/spfile.270.1 with dbName
                // sales gives +DATA/SALES/PARAMETERFILE. The last row of the ASM listing of that
                // directory supplies the file name from 'spfile' onward. If that row has no
                // 'spfile', the after-upgrade pfile's pointer is returned.
                String diskGroup = existingPointerInInitFileOnTarget.substring(0, existingPointerInInitFileOnTarget.indexOf(posixSep));
                String spfileDir = String.join(posixSep, diskGroup, uc.getDbName(), "PARAMETERFILE").toUpperCase(Locale.ENGLISH);
                List<String> listOfSpfiles = ASMUtils.listFilesInASM(spfileDir, uc, logger);
                String latestRow = listOfSpfiles.get(listOfSpfiles.size() - 1);
                Pattern pattern = Pattern.compile(".*(spfile.*)\\s*");
                m = pattern.matcher(latestRow);
                if (m.find()) {
                    String finalValue = spfileDir + posixSep + m.group(1).trim();
                    logger.info(lang.entxt("CFS_M18", hostname, finalValue));
                    return finalValue;
                }
                return pointerOnOldInitFile;
            }
        } catch (IOException e) {
            throw new AutoUpgException(e.getMessage());
        }
    }

    /**
     * Returns capture group 1 of the first matching line, with single quotes removed and trimmed.
     * It returns null when the file does not exist or no line matches.
     */
    private String findPointer(Pattern pattern, String path, String hostname) throws IOException {
        if (!Files.exists(Paths.get(path))) {
            return null;
        }
        List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        for (String line : lines) {
            Matcher m = pattern.matcher(line);
            if (m.find()) {
                String tempPointer = m.group(1).replace("'", "").trim();
                logger.info(lang.entxt("CFS_M7", hostname, tempPointer));
                return tempPointer;
            }
        }
        return null;
    }

    /**
     * Shuts the database down only when its spfile is not on ASM; the ASM case just logs. In
     * either case it then deletes this instance's spfile<instance>.ora from the local parameter
     * directory if it exists.
     */
    private void databaseShutdownAndCleanup() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        boolean isFilesystem = !SpFileUtils.isASM(uc);
        if (isFilesystem) {
            logger.info(lang.entxt("CFS_M16",Settings.getInstance().getHostname()));
            db.shutDownDatabase();
        } else {
            logger.info(lang.entxt("CFS_M17",Settings.getInstance().getHostname()));
        }
        try {
            String pfileName = "spfile" + uc.getInstanceName() + ".ora";
            Path spfile = Paths.get(uc.getTargetOracleBaseConfig(), dbs, pfileName);
            logger.info(lang.entxt("CFS_M15", Settings.getInstance().getHostname(), spfile.toString()));
            if (Files.exists(spfile)) {
                logger.info(lang.entxt("CFS_M14", Settings.getInstance().getHostname(), spfile.toString()));
                Files.delete(spfile);
            }
        } catch (IOException e) {
            throw new AutoUpgException(e.getMessage());
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Cleanup runs before recreation, so the new spfile is built after the old local file is gone.
     * Clusterware registration picks the multi-node path, otherwise the local one.
     */
    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        databaseShutdownAndCleanup();
        if (uc.getRACInfo().isClusterwareResource()) {
            recreateSpfileOuterNodes();
        } else {
            recreateSpfileLocally();
        }
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public String getMessage() {
        return lang.txt("FINAL_SPFILE_CREATION");
    }

    /**
     * Builds one translated entry per RAC node from the status map, showing the stored exception
     * only for FAILURE. Each entry is passed the SID, not the instance name.
     */
    @Override
    public String getDetails() {
        StringBuilder sb = new StringBuilder();
        for (Instance instance : uc.getRACInfo().getNodes()) {
            String iName = instance.getInstanceName();
            String exceptionDetails = spfileStatusMap.get(iName) == PostActions.PostStatus.FAILURE ? spfileExceptionMap.get(iName).toString() : lang.txt("NONE");
            sb.append(lang.txt("FINAL_SPFILE_CREATION_DETAILS",
                    uc.getSID(),
                    lang.txt(spfileStatusMap.get(iName).name()),
                    exceptionDetails));
        }
        return sb.toString();
    }

    /**
     * Builds the same per-node report as getDetails, but with English texts from entxt.
     */
    @Override
    public String getENDetails() {
        StringBuilder sb = new StringBuilder();
        for (Instance instance : uc.getRACInfo().getNodes()) {
            String iName = instance.getInstanceName();
            String exceptionDetails = spfileStatusMap.get(iName) == PostActions.PostStatus.FAILURE ? spfileExceptionMap.get(iName).toString() : lang.entxt("NONE");
            sb.append(lang.entxt("FINAL_SPFILE_CREATION_DETAILS",
                    uc.getSID(),
                    lang.entxt(spfileStatusMap.get(iName).name()),
                    exceptionDetails));
        }
        return sb.toString();
    }
}
