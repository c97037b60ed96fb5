/*
 * Rolls a RAC database's cluster setup back from the target home to the source home, driven by
 * rollback markers stored in the job context. action() checks three markers in a fixed order. It
 * downgrades the clusterware registration with the target srvctl, recreates the source spfile from
 * the saved pfile, and re-enables and restarts the database with the source srvctl. Each step runs
 * only if its marker exists. Spfile recreation picks one of three paths: a single
 * shared-filesystem create, a per-instance filesystem file, or an ASM disk group. On ASM, asmcmd
 * listings decide whether an alias must be pointed at the new file. Most helpers report their own
 * failures to the progress helper and return normally, so later steps still run.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3107;
import oracle.upgrade.autoupgrade.utils.errors.UPG3110;
import oracle.upgrade.autoupgrade.utils.errors.UPG3111;
import oracle.upgrade.autoupgrade.utils.errors.UPG3112;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.rac.SpFileUtils;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Class to downgrade the RAC configuration back to the source home.
 */
public class DowngradeRAC extends RACWork {

    /**
     * Constructor.
     *
     * @param dispatcherHelper Dispatcher Helper.
     * @param selectDB            Selection DB.
     */
    public DowngradeRAC(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper,selectDB);
        setJobId(dispatcherHelper.getJobId());
    }

    /**
     * Downgrade Method.
     *
     * @throws AutoUpgException Exception.
     */
    @Override
    public void action() throws AutoUpgException {
        try {
            logger.info(lang.entxt("START"));
            racProgressHelper.updateRACProgress(1, lang.entxt("DOWNGRADE_RAC"));
            // targetBin and sourceBin already end in a separator, so these give paths such as
            // "<home>/bin/srvctl".
            String targetSrvctl = targetBin + srvctl;
            String sourceSrvctl = sourceBin + srvctl;
            Optional<String> upgradeSuccessFull = getJobContext(RollBackList.RAC_META_UPGRADE.name());
            // The clusterware downgrade runs only when the upgrade step left its marker, and it
            // runs first, before any source-home srvctl call.
            if (upgradeSuccessFull.isPresent()) {
                logger.info(lang.entxt("REST_PHASE_DG_SRVCTL_M1", getJob().getJobId()));
                downGradeSrvctl(targetSrvctl);
            }
            Optional<String> racSpfile = getJobContext(RollBackList.RAC_CREATED_SPFILE_IN_TARGET.name());
            if (racSpfile.isPresent()) {
                sourceSpFileCreation();
            }
            Optional<String> racStoppedSource = getJobContext(RollBackList.RAC_STOPPED_SOURCE.name());
            // With the marker present, the source srvctl enables the database, then starts, stops
            // and starts it again, in that order. The enable and each start or stop handle their
            // own failures, so one failing command does not skip the rest.
            if (racStoppedSource.isPresent()) {
                enableRACInSource(sourceSrvctl);
                startRACInSource(sourceSrvctl);
                stopRACInSource(sourceSrvctl);
                startRACInSource(sourceSrvctl);
            }
            logger.info(lang.entxt("END"));
        } catch (AutoUpgException e) {
            // Any AutoUpgException reaching here is written as an error status with progress 0 and
            // is not rethrown, so the caller of action() sees a normal return.
            racProgressHelper.writeStatusError(e, e.getMessage());
            racProgressHelper.updateRACProgress(0, e.getMessage());
        }
    }

    /**
     * During Downgrade we must restore the spfile back
     * @throws AutoUpgException AutoUpgException
     */
    private void sourceSpFileCreation() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // This pfile is the source of every CREATE SPFILE issued below, whichever branch runs.
        String beforePFileLocation = PFileLocation.getBeforePFileLocation(upgradeConfig);
        logger.info(lang.entxt("SPFILE_CREATION", beforePFileLocation));
        racProgressHelper.updateRACProgress(1, lang.entxt("SPFILE_CREATION"));
        Instance myInstance = SpFileUtils.getCurrentInstance(upgradeConfig);
        boolean isASM = SpFileUtils.isASM(myInstance);
        // The single-create path is taken only when every node shares a filesystem spfile and the
        // current instance's spfile is not on ASM. It returns early, so the END message below is
        // logged only on the other paths.
        if (SpFileUtils.allNodesShareFilesystemSPfile(upgradeConfig) && !isASM) {
            try {
                logger.info(lang.entxt("UOSP_M1"));
                SpFileUtils.createSPfileOnce(upgradeConfig, logger, beforePFileLocation);
                return;
            } catch (SQLException sqle) {
                logger.errorBoth(sqle.getMessage(), sqle);
                // The SQLException is reduced to its message in a plain AutoUpgException, not a
                // numbered error like UPG3107.
                throw new AutoUpgException(sqle.getMessage());
            }
        } else {
            String spfile;
            if (isASM) {
                // For ASM, only the disk group prefix is kept. For example,
                // "+DATA/DB1/spfileDB1.ora" becomes "+DATA", so the spfile is created in that disk
                // group and its real name is found afterwards from the PARAMETERFILE listing.
                spfile = myInstance.getSpfile().substring(0, myInstance.getSpfile().indexOf("/"));
            } else {
                // For a filesystem spfile the path is per instance. For example, base
                // "/u01/app/oracle" and instance "db11" give "/u01/app/oracle/dbs/spfiledb11.ora",
                // with "/database" in place of "/dbs" on Windows.
                String platform = Constants.IS_WINDOWS ? "/database" : "/dbs";
                spfile = upgradeConfig.getSourceOracleBaseConfig() + platform
                        + "/spfile" + myInstance.getInstanceName() + ".ora";
            }
            createRegularFilesystemSPfile(spfile, beforePFileLocation, isASM);
        }


        logger.info(lang.entxt("END"));
    }

    /**
     * createRegularFilesystemSPfile
     *
     * @param spfile           spfile
     * @param beforePFileLocation beforePFileLocation
     * @param spfileOnASM spfileOnASM
     * @throws AutoUpgException  AutoUpgException
     */
    private void createRegularFilesystemSPfile(String spfile,
                                               String beforePFileLocation,
                                               boolean spfileOnASM) throws AutoUpgException {
        try {

            // The statement runs through an executor tied to the source configuration. The same
            // executor is passed on to renameASMAlias so the alias statements use it too.
            ExecuteSql executeSql = ExecuteSql.execFromSource(logger, upgradeConfig);
            String         createSpfileString = "CREATE SPFILE='"+ spfile +"' FROM  PFILE='" + beforePFileLocation + "';\n";
            logger.info(lang.entxt("RAC_COMMAND", createSpfileString));
            executeSql.simpleQuery(createSpfileString);
            // Alias handling looks at the cluster's registered spfile from getRACInfo(), not the
            // path built above. It runs only when that registered name is an ASM alias. The lookup
            // then takes the newest listed file and repoints the alias at it.
            if (spfileOnASM && spfileIsAnAlias(upgradeConfig.getRACInfo().getSpfile())) {
                String spfileName = findSpfileNameOnASM(upgradeConfig.getRACInfo().getSpfile());
                renameASMAlias(spfileName, executeSql);
            }

        } catch (SQLException e) {
            logger.error("UPG3107", e);
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3107.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3107.CAUSE"));
            // Unlike the alias steps, a SQL failure here is reported and also rethrown as UPG3107.
            // This stops action() before the restart steps, and action() catches it.
            throw new UPG3107(e,e.getMessage());
        }
    }

    /**
     * renameASMAlias.
     * @param spfileName spfileName
     * @param executeSql Executor.
     * @throws AutoUpgException Exception
     */
    private void renameASMAlias(String spfileName, ExecuteSql executeSql) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        racProgressHelper.updateRACProgress(1, lang.entxt("START"));
        logger.info(spfileName);
        String posixSep         = "/";
        // The disk group name is taken without its leading '+'. For
        // "+DATA/DB1/PARAMETERFILE/spfile.1.2" it yields "DATA", which the ALTER DISKGROUP
        // statements need.
        String diskGroup        = spfileName.substring(1, spfileName.indexOf(posixSep));
        // The directory part is upper-cased but the file name keeps the configured case. With
        // dbName "db1" this gives "+DATA/DB1/spfiledb1.ora".
        String aliasNameWithinASM = String.join(posixSep, "+" + diskGroup,
                upgradeConfig.getDbName().toUpperCase(Locale.ENGLISH),
                "spfile" + upgradeConfig.getDbName()+ ".ora");
        String dropAlias = String.format("ALTER DISKGROUP %s DROP ALIAS '%s';",
                diskGroup, aliasNameWithinASM);
        String addAlias = String.format("ALTER DISKGROUP %s ADD ALIAS '%s' FOR '%s';",
                diskGroup, aliasNameWithinASM, spfileName);
        try {
            // The old alias is dropped before the new one is added under the same name. A
            // SQLException in either statement is only logged and reported, not rethrown.
            String dropOut = executeSql.simpleQuery(dropAlias);
            logger.info(dropOut);
            String addOut = executeSql.simpleQuery(addAlias);
            logger.info(addOut);
        } catch (SQLException t) {
            logger.error(t.getMessage(), t);
            racProgressHelper.writeStatusError(t, t.getMessage());
            racProgressHelper.updateRACProgress(0, t.getMessage());
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * spfileIsAnAlias.
     * @param spfile spfile
     * @return true if spfile is an ASM alias.
     * @throws AutoUpgException AutoUpgException
     */
    private boolean spfileIsAnAlias(String spfile) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(spfile);
        String posixSep         = "/";
        // Keeps everything before the first '/', such as "+DATA". The listed directory is then
        // "+DATA/DB1" after upper-casing. A name with no '/' makes indexOf return -1 and substring
        // throws.
        String directory        = spfile.substring(0, spfile.indexOf(posixSep));
        String spfileDir = String.join(posixSep, directory,
                upgradeConfig.getDbName()).toUpperCase(Locale.ENGLISH);
        String output = asmCmdCommand(spfileDir);
        List<String> spfiles = parseCommandOutput(output,
                Pattern.compile("PARAMETERFILE.*spfile.*\\s+=>\\s+\\+.*spfile.*", Pattern.CASE_INSENSITIVE));
        logger.info(spfiles.toString());
        logger.info(lang.entxt("END"));
        return !spfiles.isEmpty();
    }

    /**
     * asmCmdCommand.
     * @param spfile spfile
     * @return Runs asmcmd command.
     * @throws AutoUpgException AutoUpgException
     */
    private String asmCmdCommand(String spfile) throws AutoUpgException {
        // asmcmd is always taken from the target home's bin directory, even during the downgrade.
        // Its failures surface as UPG3111.
        String asmcmdExec = upgradeConfig.getTargetHome() + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "asmcmd";
        List<String> commands = new ArrayList<>(Arrays.asList(asmcmdExec,
                "-p", "ls", "-l",
                spfile));
        logger.info(lang.entxt("RAC_COMMAND", commands));
        return process(commands, "", UPG3111::new, null);
    }

    /**
     * findSpfileNameOnASM.
     * @param spfile spfile
     * @return Helper to calculate the right name and directory for spfile.
     * @throws AutoUpgException AutoUpgException.
     */
    private String findSpfileNameOnASM(String spfile) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(spfile);
        String posixSep         = "/";
        String diskGroup        = spfile.substring(0, spfile.indexOf(posixSep));
        // For "+DATA/..." with dbName "db1" this lists "+DATA/DB1/PARAMETERFILE". The whole joined
        // path is upper-cased.
        String spfileDir = String.join(posixSep, diskGroup,
                upgradeConfig.getDbName(),"PARAMETERFILE")
                .toUpperCase(Locale.ENGLISH);
        String output = asmCmdCommand(spfileDir);
        List<String> spfiles = parseCommandOutput(output,
                Pattern.compile("PARAMETERFILE.*(spfile\\..*)", Pattern.CASE_INSENSITIVE));
        logger.info(spfiles.toString());
        logger.info(lang.entxt("END"));
        // The last match in the listing is used as the spfile. With no match, get(-1) throws
        // IndexOutOfBoundsException.
        return spfileDir + "/" + spfiles.get(spfiles.size() - 1);
    }

    /**
     * parseCommandOutput.
     * @param output Output from parsing.
     * @param pattern RegEx Pattern.
     * @return List of matches from output.
     * @throws AutoUpgException Exception
     */
    private List<String> parseCommandOutput(String output, Pattern pattern) throws AutoUpgException {
        try (StringReader sr = new StringReader(output);
                            BufferedReader br = new BufferedReader(sr)) {
            List<String> matches = new ArrayList<>();
            String line;
            // Each line is tested with find(), so the pattern may match anywhere in the line.
            // Lines that don't match are dropped.
            while ((line = br.readLine()) != null) {
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    // When the pattern has a capturing group, only group 1 is kept, trimmed.
                    // Otherwise the whole untrimmed line is kept.
                    if (m.groupCount() > 0) {
                        matches.add(m.group(1).trim());
                    } else {
                        matches.add(line);
                    }
                }
            }
            return matches;
        } catch (IOException e) {
            // Reading from an in-memory StringReader is the only I/O here. Any IOException is
            // still rewrapped so callers see AutoUpgException.
            throw new AutoUpgException(e.getMessage());
        }
    }

    /**
     * downGradeSrvctl.
     * @param command command
     * @throws AutoUpgException AutoUpgException
     */
    private void downGradeSrvctl(String command) throws AutoUpgException {
        String sourceVersion2Dots;
        // Sources at or above V18 pass their version through convert_version_to_n_dots with 0
        // dots. Older sources pass the configured version string unchanged as -targetversion.
        if (Utilities.cmpVersions(upgradeConfig.getSourceVersion(), Version.V18.to0DotVal()) >= 0) {
            sourceVersion2Dots = Utilities.convert_version_to_n_dots(upgradeConfig.getSourceVersion(), 0);
        } else {
            sourceVersion2Dots = upgradeConfig.getSourceVersion();
        }
            // The command is "<srvctl> downgrade database -db|-d <dbName> -oraclehome <sourceHome>
            // -targetversion <version>". It is run with the target srvctl passed in by action().
            List<String> commands = new ArrayList<>(Arrays.asList(command, "downgrade",
                    "database", strDB, upgradeConfig.getDbName(),
                    "-oraclehome", upgradeConfig.getSourceHome(), "-targetversion", sourceVersion2Dots));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("DOWNGRADE_RAC_CRS"));
            process(commands, "", UPG3110::new, null);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3110.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3110.CAUSE"));
        }
    }


    /**
     * enableRACInSource.
     * @param srvctlPath path of the source srvctl
     * @throws AutoUpgException AutoUpgException
     */
    private void enableRACInSource(String srvctlPath) throws AutoUpgException {
        // Output saying the database "was already enabled" is passed as the ignore pattern. The
        // call also sets suppressWarningOnError, so an already-enabled database need not count as
        // a failure.
        Pattern pattern = Pattern.compile(".*was\\s+already\\s+enabled.*", Pattern.CASE_INSENSITIVE);
        List<String> commands = new ArrayList<>(Arrays.asList(srvctlPath, "enable",
                "database", strDB, upgradeConfig.getDbName()));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("ENABLE_RAC_SOURCE"));
            process(commands, "", UPG3111::new, pattern, true);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3111.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3111.CAUSE"));
        }
    }

    /**
     * stopRACInSource.
     * @param srvctlPath path of the source srvctl
     * @throws AutoUpgException AutoUpgException
     */
    private void stopRACInSource(String srvctlPath) throws AutoUpgException {
        List<String> commands = new ArrayList<>(Arrays.asList(srvctlPath, "stop",
                "database", strDB, upgradeConfig.getDbName()));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("STOP_RAC_SOURCE"));
            // Stop and start share UPG3112 as their error type and cause text, so the status alone
            // does not show which of the two failed.
            process(commands, "", UPG3112::new, null);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3112.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3112.CAUSE"));
        }
    }

    /**
     * startRACInSource.
     * @param srvctlPath path of the source srvctl
     * @throws AutoUpgException AutoUpgException
     */
    private void startRACInSource(String srvctlPath) throws AutoUpgException {
        List<String> commands = new ArrayList<>(Arrays.asList(srvctlPath, "start",
                "database", strDB, upgradeConfig.getDbName()));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("START_RAC_SOURCE"));
            process(commands, "", UPG3112::new, null);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3112.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3112.CAUSE"));
        }
    }
}
