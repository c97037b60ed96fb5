/*
 * Copies client network configuration files from the source home's network admin directory to the
 * target's after an upgrade. It works first on the local node and then, for clusterware resources,
 * on every other cluster node through remote file operations. Locally, the tnsnames file is first
 * expanded into a temp file that inlines nested IFILE targets and marks the copied lines for the
 * instance, and is then merged or copied into place; the sqlnet file is copied directly.
 * Per-instance status and exception maps, seeded as PENDING in the constructor, carry each outcome
 * from the copy methods to rethrowException and to the detail text builders. Created files, edited
 * IFILE lines and home-path edits are recorded as job context entries for rollback.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.postupgrade.PostActions.PostStatus;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1506;
import oracle.upgrade.autoupgrade.utils.errors.UPG1507;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.ClusterwareUtils;

/**
 * Class to post-process network files
 *
 * A number of configuration files should be copied from the source network admin directory to
 * the target network admin directory
 *
 * The list of files has been coded into the class NetworkFile.java
 *
 * The job of this class is to gather all the IOExceptions coming from the copy of each file, log them as
 * ERRORs and give back an AutoUpgradeException to indicate a problem has happened, in the condition that
 * such problem has happened to at least one of the files. In any other case just log that the file doesn't
 * exist.
 *
 */
public class NetworkFiles extends BackBone implements PostUpgradeStep {

    /**
     * Shared message catalog: entxt supplies the English text used in log lines and in
     * getENDetails, and txt the localized text used in exceptions and getDetails.
     */
    private final Language lang = Language.getInstance();

    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;

    // Skip read only target files instead of failing
    private final boolean ignoreReadOnly;

    // Source New Generation files
    private final Path sourceFstabDir;
    /**
     * Counterpart of the "dbs" directory under the target base home. It is the destination for the
     * fstab file on remote nodes, and processIFile resolves the tnsnames rollback path against it.
     */
    private final Path targetFstabDir;

    // Source tnsnames.ora directory
    private final Path sourceTnsDir;
    // Target tnsnames.ora directory
    private final Path targetTnsDir;
    // Source LDAP Admin Dir files
    private final Path sourceLdapDir;
    // Target LDAP Admin Dir files
    private final Path targetLdapDir;

    /**
     * Keyed by instance name. In copyFileRemotely an early return (missing source, no merge,
     * ignored read-only target) leaves the PENDING seed in place, and rethrowException treats
     * PENDING as no error.
     */
    private final Map<String, PostStatus> tnsnamesStatusMap = new HashMap<>();
    private final Map<String, PostStatus> sqlnetStatusMap = new HashMap<>();

    /**
     * Holds the IOException behind each FAILURE status under the same instance-name key, so
     * rethrowException can wrap it and getLineDetails can print it; entries exist only for
     * instances that failed.
     */
    private final Map<String, IOException> tnsnamesExceptionMap = new HashMap<>();
    private final Map<String, IOException> sqlnetExceptionMap = new HashMap<>();

    private NetworkFiles(UpgradeConfig upgcfg, UpgLogger logger, int jobId) {

        setJobId(jobId);
        this.upgcfg = upgcfg;
        // Only the IGNORE_READ_ONLY option turns a read-only target into a logged skip; with any
        // other option the copy goes ahead and either succeeds or fails on its own.
        ignoreReadOnly = upgcfg.getNetworkFileOption() == NetworkFileOption.IGNORE_READ_ONLY;
        this.logger = logger;

        // New-generation files such as the fstab file live in the "dbs" subdirectory of each base
        // home, e.g. a base of /u01/base gives /u01/base/dbs.
        String newGenerationBaseDir = "dbs";
        sourceFstabDir = Paths.get(upgcfg.getSourceOrabaseHome()).resolve(newGenerationBaseDir);
        targetFstabDir = Paths.get(upgcfg.getTargetOrabaseHome()).resolve(newGenerationBaseDir);

        sourceTnsDir = Paths.get(upgcfg.getSourceTnsAdminDir());
        targetTnsDir = Paths.get(upgcfg.getTargetTnsAdminDir());
        // The literal "N/A" marks an unset LDAP admin directory; in that case the LDAP file is
        // read from, or written to, the TNS admin directory on the same side.
        if (!upgcfg.getSourceLdapAdminDir().equals("N/A")) {
            sourceLdapDir = Paths.get(upgcfg.getSourceLdapAdminDir());
        } else {
            sourceLdapDir = sourceTnsDir;
        }
        if (!upgcfg.getTargetLdapAdminDir().equals("N/A")) {
            targetLdapDir = Paths.get(upgcfg.getTargetLdapAdminDir());
        } else {
            targetLdapDir = targetTnsDir;
        }

        // Seeds both status maps with PENDING for every node so that getLineDetails finds an entry
        // for each instance even where no copy ran.
        upgcfg
                .getRACInfo()
                .getNodes()
                .forEach(
                        instance -> {
                            tnsnamesStatusMap.put(instance.getInstanceName(), PostStatus.PENDING);
                            sqlnetStatusMap.put(instance.getInstanceName(), PostStatus.PENDING);
                        });

    }

    /**
     * Static factory; the constructor is private, so this is the only way to obtain the step.
     */
    public static NetworkFiles createInstance(UpgradeConfig upgcfg, UpgLogger logger, int jobId) {
        return new NetworkFiles(upgcfg, logger, jobId);
    }

    /**
     * Both local copies are attempted independently before rethrowException runs, so a tnsnames
     * failure does not stop the sqlnet copy, but only the first recorded failure is thrown,
     * tnsnames before sqlnet.
     */
    private void copyNetworkFilesOnCurrentNode() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("NETWORKFILES_COPY"));
        String iName = upgcfg.getInstanceName();
        try {
            String networkFileName = NetworkFile.TNSNAMES.val();
            // The working copy lives in the job's TEMP_DIR under the same name as the tnsnames
            // file. It is emptied first because processIFile only appends to it.
            Path tempFile = Paths.get(upgcfg.path(Directories.TEMP_DIR.name()), networkFileName);
            createTnsNamesTmpFile(tempFile);
            // Fills the temp file with the source tnsnames contents plus inlined nested IFILE
            // files and instance marks keyed by the SID.
            processIFile(sourceTnsDir.resolve(networkFileName), tempFile, upgcfg.getSID());
            // The source name passed here is the temp file's full path. Path.resolve returns an
            // absolute argument unchanged, so when that path is absolute the expanded temp file,
            // not the raw source, is copied or merged under the plain tnsnames name.
            copyFile(sourceTnsDir, targetTnsDir, tempFile.toString(), networkFileName, true, true);
            tnsnamesStatusMap.put(iName, PostStatus.SUCCESS);
        } catch (IOException e) {
            tnsnamesStatusMap.put(iName, PostStatus.FAILURE);
            tnsnamesExceptionMap.put(iName, e);
        }
        try {
            // The sqlnet file is copied or merged straight from the source TNS admin directory,
            // with no IFILE processing.
            copyFile(sourceTnsDir, targetTnsDir, NetworkFile.SQLNET.val(), true, true);
            sqlnetStatusMap.put(iName, PostStatus.SUCCESS);
        } catch (IOException e) {
            sqlnetStatusMap.put(iName, PostStatus.FAILURE);
            sqlnetExceptionMap.put(iName, e);
        }
        // Throws only for a FAILURE status; PENDING and SUCCESS both pass through.
        rethrowException(iName);
        logger.info(lang.entxt("END") + lang.entxt("NETWORKFILES_COPY"));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * For RAC Systems, copy Net Files across the nodes This operation should be initiated by the
     * MASTER NODE process as part of the run
     */
    private void copyNetworkFilesOnOuterNodes() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("NETWORKFILES_COPY"));
        for (Instance instance : upgcfg.getRACInfo().getNodes()) {
            // The node reported as local for this SID was already handled by
            // copyNetworkFilesOnCurrentNode, so it is only logged here.
            if (instance.isLocalNode(upgcfg.getSID())) {
                logger.info(lang.entxt("NETWORK_M1"));
                continue;
            }
            String iName = instance.getInstanceName();
            copyFileRemotely(
                    tnsnamesStatusMap, tnsnamesExceptionMap, instance, NetworkFile.TNSNAMES, true, true);
            copyFileRemotely(
                    sqlnetStatusMap, sqlnetExceptionMap, instance, NetworkFile.SQLNET, true, true);
            // Checked after each node, so the first failing node ends the loop and later nodes are
            // not copied.
            rethrowException(iName);
        }
        logger.info(lang.entxt("END") + lang.entxt("NETWORKFILES_COPY"));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Turns a recorded failure into the step's exception: UPG1506 wraps the tnsnames IOException
     * and UPG1507 the sqlnet one. The tnsnames check comes first, so when both failed only UPG1506
     * is raised.
     */
    private void rethrowException(String iName) throws AutoUpgException {
        if (tnsnamesStatusMap.get(iName) == PostStatus.FAILURE) {
            throw new UPG1506(tnsnamesExceptionMap.get(iName));
        }
        if (sqlnetStatusMap.get(iName) == PostStatus.FAILURE) {
            throw new UPG1507(sqlnetExceptionMap.get(iName));
        }
    }

    /**
     * Copies one file on a remote node. The remote source and target are pulled into local temp
     * files, the target copy is prepared or merged locally, and the result is pushed back with
     * ClusterwareUtils. The outcome goes into the given status and exception maps instead of being
     * thrown.
     */
    private void copyFileRemotely(
            Map<String, PostStatus> statusMap,
            Map<String, IOException> exceptionMap,
            Instance instance,
            NetworkFile networkFile,
            boolean mergeFile,
            boolean updateOH) {
        logger.info(lang.entxt("START"));
        String iName = instance.getInstanceName();
        // Local host name, used only in log messages and as the node recorded with home-path
        // rollback deltas.
        String hostName = Settings.getInstance().getHostname();
        try {
            String remoteSourceFile, remoteTargetFile;
            // Each file kind picks its directory pair: the TNS admin directory for sqlnet,
            // listener and tnsnames, the LDAP admin directory for the LDAP file, and dbs for the
            // fstab file. Any other kind throws IllegalArgumentException, which this method does
            // not catch.
            switch (networkFile) {
                case SQLNET:
                case LISTENER:
                case TNSNAMES:
                    remoteSourceFile = sourceTnsDir + Constants.FILE_SEP + networkFile.val();
                    remoteTargetFile = targetTnsDir + Constants.FILE_SEP + networkFile.val();
                    break;
                case LDAP:
                    remoteSourceFile = sourceLdapDir + Constants.FILE_SEP + networkFile.val();
                    remoteTargetFile = targetLdapDir + Constants.FILE_SEP + networkFile.val();
                    break;
                case ORANFSTAB:
                    remoteSourceFile = sourceFstabDir + Constants.FILE_SEP + networkFile.val();
                    remoteTargetFile = targetFstabDir + Constants.FILE_SEP + networkFile.val();
                    break;
                default:
                    throw new IllegalArgumentException(networkFile.val());
            }
            boolean sourceFileIsPresent =
                    ClusterwareUtils.fileExists(remoteSourceFile, instance.getHostName(), logger);
            boolean targetFileIsPresent =
                    ClusterwareUtils.fileExists(remoteTargetFile, instance.getHostName(), logger);
            boolean targetFileIsReadOnly =
                    !ClusterwareUtils.remoteFileIsWriteable(
                            remoteTargetFile, instance.getHostName(), logger);
            logger.info(
                    "["
                            + instance.getHostName()
                            + "]"
                            + " fileIsPresentSrc "
                            + sourceFileIsPresent
                            + " fileIsPresentTgt "
                            + targetFileIsPresent);
            // An existing target is kept as it is unless merging was requested; both calls in this
            // class pass true.
            if (targetFileIsPresent && !mergeFile) { // don't override
                logger.info(lang.entxt("NETWORK_M2", remoteTargetFile, instance.getHostName()));
                return;
            }
            // A missing source is not an error: the method returns with the status still PENDING.
            if (!sourceFileIsPresent) { // source file not found
                logger.info(lang.entxt("NETWORK_M3", remoteSourceFile, instance.getHostName()));
                return;
            }
            // A read-only target ends the copy only when ignoreReadOnly is set; otherwise the copy
            // continues and any write failure surfaces later as an IOException.
            if (targetFileIsReadOnly) {
                if (ignoreReadOnly) { // read only file and user chose to ignore it
                    logger.info(lang.entxt("NETWORKFILES_READ_ONLY_OK", remoteTargetFile, instance.getInstanceName()));
                    return;
                }
            }
            String sep = "_";
            String tempFileNameSource;
            // Temp names join host, instance, file name and role so files for different nodes do
            // not collide, e.g. host n2, instance db2 and tnsnames.ora give
            // n2_db2_tnsnames.ora_source.
            tempFileNameSource = String.join(sep, instance.getHostName(), iName, networkFile.val(), "source");
            String sourceLocalTempFile =
                    String.join(
                            Constants.FILE_SEP,
                            upgcfg.path(Directories.TEMP_DIR.name()),
                            tempFileNameSource);
            logger.info(
                    lang.entxt(
                            "NETWORK_M5",
                            hostName,
                            sourceLocalTempFile,
                            instance.getHostName(),
                            remoteSourceFile));
            ClusterwareUtils.copyFrom(remoteSourceFile, sourceLocalTempFile, instance.getHostName(), logger);
            // Files.size throws NoSuchFileException, an IOException, if the pull left no local
            // file, and that records FAILURE for this instance.
            logger.info(
                    lang.entxt(
                            "NETWORK_M8", sourceLocalTempFile, Files.size(Paths.get(sourceLocalTempFile))));

            String tempFileNameTarget;
            tempFileNameTarget = String.join(sep, instance.getHostName(), iName, networkFile.val(), "target");
            String targetLocalTempFile =
                    String.join(
                            Constants.FILE_SEP,
                            upgcfg.path(Directories.TEMP_DIR.name()),
                            tempFileNameTarget);
            // When a target exists, its current remote contents are pulled so the source entries
            // can be merged into them locally.
            if (targetFileIsPresent) {
                // If target file is already there, check the size:
                long existingTargetSize =
                        ClusterwareUtils.fileSize(remoteTargetFile, instance.getHostName(), logger);
                logger.info(
                        lang.entxt(
                                "NETWORK_M9", instance.getHostName(), remoteTargetFile, existingTargetSize));
                logger.info(
                        lang.entxt(
                                "NETWORK_M5",
                                hostName,
                                targetLocalTempFile,
                                instance.getHostName(),
                                remoteSourceFile));
                ClusterwareUtils.copyFrom(remoteTargetFile, targetLocalTempFile, instance.getHostName(), logger);
                logger.info(
                        lang.entxt(
                                "NETWORK_M8",
                                targetLocalTempFile,
                                Files.size(Paths.get(targetLocalTempFile))));
            } else {
                // If target file is not there, just copy source file into target temp file
                logger.info(lang.entxt("NETWORK_M15", sourceLocalTempFile, targetLocalTempFile));
                // Without a remote target, the target temp file starts as a plain copy of the
                // pulled source. The remote target path is registered for removal because this
                // step creates that file.
                Files.copy(Paths.get(sourceLocalTempFile), Paths.get(targetLocalTempFile));
                // register the new remote file for removal on rollback
                RollBackList rollBackList = generateContextKey(remoteTargetFile);
                logRemoveFile(instance.getInstanceName(), remoteTargetFile, rollBackList);
            }
            logger.info(lang.entxt("NETWORK_M4", hostName, sourceLocalTempFile));

            if (networkFile == NetworkFile.TNSNAMES) {
                logger.info(lang.entxt("NETWORK_M10", sourceLocalTempFile));
            }

            // Home paths are rewritten in the local copy of the source file, logged under the
            // rollback list derived from the remote source name. updateOracleHome changes only
            // lines between the start and end marks for iName.
            if (updateOH) {
                Path targetFile = Paths.get(sourceLocalTempFile);
                RollBackList rollBackList = generateContextKey(remoteSourceFile);
                updateOracleHome(targetFile, hostName, iName, rollBackList);
            }

            // The merge runs only when a target already existed: mergeFiles appends to the target
            // temp file the source entries whose names the target lacks, between marks for the
            // instance name passed here.
            if (mergeFile && targetFileIsPresent) {
                // If merge flag is turned, merge the source entries into the target temp file
                Path sourceFile = Paths.get(sourceLocalTempFile);
                Path targetFile = Paths.get(targetLocalTempFile);
                mergeFiles(sourceFile, targetFile, instance.getInstanceName());
                logger.info(
                        lang.entxt("NETWORK_M8", sourceFile.toString(), Files.size(sourceFile)));
            }
            logger.info(
                    lang.entxt(
                            "NETWORK_M6",
                            hostName,
                            targetLocalTempFile,
                            instance.getHostName(),
                            remoteTargetFile));
            // A failure to create the parent directory is only logged as a warning; the following
            // copyTo then decides success or failure.
            try {
                ClusterwareUtils.remoteMkDirs(
                        Paths.get(remoteTargetFile).getParent().toString(), instance.getHostName(), logger);
            } catch (IOException e) {
                logger.warn(e.getMessage(), e);
            }
            ClusterwareUtils.copyTo(targetLocalTempFile, remoteTargetFile, instance.getHostName(), logger);

            logger.info(
                    lang.entxt("NETWORK_M8", targetLocalTempFile, Files.size(Paths.get(targetLocalTempFile))));
            // The push is verified by checking existence again on the remote host; a missing file
            // becomes an IOException and thus a FAILURE status.
            boolean fileIsPresentTgtConfirm =
                    ClusterwareUtils.fileExists(remoteTargetFile, instance.getHostName(), logger);
            if (fileIsPresentTgtConfirm) {
                long sizeRemote =
                        ClusterwareUtils.fileSize(remoteTargetFile, instance.getHostName(), logger);
                logger.info(
                        lang.entxt("NETWORK_M9", instance.getHostName(), remoteTargetFile, sizeRemote));
            } else {
                throw new IOException(
                        lang.entxt("NETWORK_M7", sourceLocalTempFile, instance.getHostName()));
            }
            // SUCCESS is recorded only after the remote target is confirmed; any IOException on
            // the way records FAILURE together with the exception under the instance name.
            statusMap.put(iName, PostStatus.SUCCESS);
        } catch (IOException e) {
            statusMap.put(iName, PostStatus.FAILURE);
            exceptionMap.put(iName, e);
        }
        logger.info(lang.entxt("END"));
    }

    //Create merged TNSNames.ora.
    private void createTnsNamesTmpFile(Path tnsNamesTmpFile) throws IOException {
        //If tmp file already exists, remove it
        Files.deleteIfExists(tnsNamesTmpFile);

        // Create a new empty tmp file to work with
        if(tnsNamesTmpFile.toFile().createNewFile()){
            logger.infoBoth("NETWORKFILES_IFILE_CREATING_TMP_FILE", tnsNamesTmpFile.toString());
        } else {
            logger.infoBoth("NETWORKFILES_IFILE_FAILED_TMP_FILE", tnsNamesTmpFile.toString());
            // createNewFile returns false when a file of that name is present even after the
            // delete; that case is raised as an I/O failure so processIFile never appends to older
            // content.
            throw new IOException(lang.txt("CREATE_FILE_ERROR", tnsNamesTmpFile.toString()));
        }
    }

    /**
     * Entry point of IFILE expansion. It holds the class-wide lock so that concurrent instances of
     * this step do not interleave their file edits within this JVM.
     */
    private void processIFile(Path sourceFile, Path targetFile, String instanceName) throws IOException {
        synchronized (NetworkFiles.class) {
            List<String> filesToSieve = new ArrayList<>();
            // The top temp file is queued first, and the recursive pass adds each nested target
            // file it reaches; every queued file is sieved once expansion has finished.
            filesToSieve.add(targetFile.toAbsolutePath().toString());
            processIFile(sourceFile, targetFile, 0, instanceName, filesToSieve);
            for (String path : filesToSieve) { // sieve all the files processed
                sieveFile(path, instanceName);
            }
            // Register the target file as a job context for rollback
            String tnsKey = RollBackList.TNSNAMES.createPrefix(upgcfg.getSID(), upgcfg.getUpgradeNode());
            // Resolving an absolute targetFile returns it unchanged, so the context value is then
            // the temp file's path; a relative one would be placed under the target dbs directory.
            String tnsValue = targetFstabDir.resolve(targetFile).toString();
            // Create context
            addJobContext(tnsKey, tnsValue);
        }
    }

    /**
     * Replaces the per-line instance tags written by processIFile with one start-mark line before
     * the first tagged line and one end-mark line after the last tagged line, so each sieved file
     * holds a single marked block.
     */
    private void sieveFile(String path, String instanceName) throws IOException {
        synchronized (NetworkFiles.class) {
            //init list
            List<String> fileContent = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
            //check if file already has the IFILE start mark
            String startMark = PostUtils.getIFileStartMark(instanceName);
            String endMark = PostUtils.getIFileEndMark(instanceName);
            // Finds the first line ending in the start mark. When there is none, the lookup
            // searches for "N/A", which normally gives -1, and the file is left unchanged.
            int startMarkIndex = fileContent.indexOf(fileContent.stream().filter(s -> s.endsWith(startMark)).findFirst().orElse("N/A"));
            if (startMarkIndex < 0) {
                return;
            }
            //get the last mark
            List<String> endMarks = fileContent.stream().filter(s -> s.endsWith(startMark)).collect(Collectors.toList());
            // The filter above matches the start mark, so this is the position of the last tagged
            // line.
            int endMarkIndex = fileContent.lastIndexOf(endMarks.get(endMarks.size() - 1));
            //if we have not copied anything, let's not to proceed
            if (endMarkIndex < 0) {
                return;
            }
            List<String> finalFileContent = new ArrayList<>();
            // Captures the text before the whitespace that precedes the tag; a tagged blank line
            // yields an empty group and so becomes blank again.
            Pattern pattern = Pattern.compile("(.*)\\s" + startMark);
            for (String line : fileContent) {
                Matcher matcher = pattern.matcher(line);
                String part;
                if (matcher.find()) { //We got a line with the tag
                    //Keep only the text before the tag
                    part = matcher.group(1);
                } else {
                    //We got a line with no IFILE tag, just copy
                    part = line;
                }
                finalFileContent.add(part);
            }
            //copy the final file
            //Get the index to use from the index result
            finalFileContent.add(startMarkIndex, startMark);
            //Get the index to use from the index result
            finalFileContent.add(endMarkIndex + 2, endMark);
            Files.write(Paths.get(path), finalFileContent, StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    /**
     * Streams sourceFile into targetFile line by line. Ordinary lines get the instance start mark
     * appended, and IFILE directives are rewritten or kept; the method recurses into included
     * files found in the source directory.
     */
    private void processIFile(Path sourceFile, Path targetFile, int level, String instanceName, List<String> filesToSieve) throws IOException {
        synchronized (NetworkFiles.class) {
            Path sourceDir = sourceFile.getParent();
            Path targetDir = targetFile.getParent();
            // Only three levels of nested IFILE are processed
            int currentLevel = level;
            // Depth guard: the top call passes 0 and becomes level 1, and each include adds one.
            // Files at levels 1 to 3 are expanded, and a fourth-level include returns without
            // being read, although the caller has already queued its target path.
            if (++currentLevel > 3) {
                //    (!) -- do nothing for deep level recursion
                return;
            }

            // A missing source is logged and skipped rather than failing the whole expansion.
            if (!Files.exists(sourceFile)) {
                logger.infoBoth("NETWORKFILES_IFILE_NOT_FOUND", sourceFile.toString());
                return;
            }
            // The writer uses CREATE and APPEND, so output goes after any existing content;
            // createTnsNamesTmpFile empties the top-level temp file beforehand.
            try (BufferedReader reader = Files.newBufferedReader(sourceFile, StandardCharsets.UTF_8);
                    BufferedWriter writer = Files.newBufferedWriter(targetFile, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                String currentLine;
                while ((currentLine = reader.readLine()) != null) {
                    // Directive detection is case-sensitive and ignores leading whitespace. The
                    // file name is everything after the first '=', trimmed, or the whole trimmed
                    // line when there is no '='.
                    if (currentLine.trim().startsWith("IFILE")) {
                        String ifilename = currentLine.substring(currentLine.indexOf("=") + 1).trim();
                        logger.infoBoth("NETWORKFILES_PROCESS_IFILE", ifilename);

                        Pattern absPath;
                        // On Windows an absolute path needs a drive prefix and a backslash, e.g.
                        // C:\net\a.ora; elsewhere it must start with '/' and contain no spaces,
                        // e.g. /u01/net/a.ora.
                        if (Constants.IS_WINDOWS) {
                            absPath = Pattern.compile("^[a-zA-Z]{1,11}:\\\\(((?![<>:\"/\\\\|?*]).)+((?<![ .])\\\\)?)*$");
                        } else {
                            absPath = Pattern.compile("^(/[^/ ]*)+/?$");
                        }
                        Matcher absolutePathMatcher = absPath.matcher(ifilename);
                        if (absolutePathMatcher.matches()) {
                            // Absolute path
                            Path sourceIFile = Paths.get(ifilename);
                            if (Files.exists(sourceIFile)) {
                                // An include under the source directory is copied into the target
                                // directory by file name, and its directive is rewritten to point
                                // there. An include elsewhere keeps its directive verbatim and is
                                // not expanded.
                                if (sourceIFile.startsWith(sourceDir)) {
                                    Path targetIFile = targetDir.resolve(sourceIFile.getFileName().toString());
                                    String fileAbsPath = targetIFile.toAbsolutePath().toString();
                                    // The path is queued and registered for removal on rollback
                                    // before recursing, so it is recorded even if the recursion
                                    // stops at the depth limit.
                                    filesToSieve.add(fileAbsPath); // <-- we process the file even it do not exist yet
                                    // register the target file for removal on rollback
                                    logRemoveFile(instanceName, fileAbsPath, RollBackList.TNSNAMES);
                                    processIFile(sourceIFile, targetIFile, currentLevel, instanceName, filesToSieve);
                                    String newRecord = "IFILE=" + targetIFile.toString();
                                    // The delta record is keyed by the new directive text and has
                                    // a single space as its old value.
                                    logDeltaRecord(RollBackList.TNSNAMES, " ", newRecord, instanceName);
                                    writer.append(newRecord);
                                } else {
                                    // We have absolute path to the source ifile outside the source directory
                                    // we DO NOT process this ifile and just copy the directive as is
                                    logDeltaRecord(RollBackList.TNSNAMES, " ", currentLine, instanceName);
                                    writer.append(currentLine);
                                }
                            } else {
                                // An absolute include that does not exist is dropped: nothing is
                                // appended, and only the newline after the if-chain is written.
                                logger.infoBoth("NETWORKFILES_IFILE_NOT_FOUND", ifilename);
                            }
                        } else {
                            // Relative path
                            Pattern relativePath;
                            if (Constants.IS_WINDOWS) {
                                relativePath = Pattern.compile("^((?![<>:\"/\\|?*]).)+((?<![ .])\\)?)*$");
                            } else {
                                relativePath = Pattern.compile("^[^/].*");
                            }
                            Matcher relativePathMatcher = relativePath.matcher(ifilename);
                            if (relativePathMatcher.matches()) {
                                // On non-Windows systems any name not starting with '/' counts as
                                // relative, e.g. a.ora or sub/a.ora; the name is resolved against
                                // both the source and target directories.
                                Path sourceIFile = sourceDir.resolve(ifilename);
                                Path targetIFile = targetDir.resolve(ifilename);
                                // A relative include is expanded only when its target does not
                                // exist yet and its source does, so an existing target file is
                                // never appended to; the directive line is kept verbatim either
                                // way.
                                if (!Files.exists(targetIFile) && Files.exists(sourceIFile)) {
                                    String fileAbsPath = targetIFile.toAbsolutePath().toString();
                                    filesToSieve.add(fileAbsPath); // <-- we process the file even it do not exist yet
                                    // register the target file for removal on rollback
                                    logRemoveFile(instanceName, fileAbsPath, RollBackList.TNSNAMES);
                                    processIFile(sourceIFile, targetIFile, currentLevel, instanceName, filesToSieve);
                                }
                                logDeltaRecord(RollBackList.TNSNAMES, " ", currentLine, instanceName);
                                writer.append(currentLine);
                            } else {
                                logger.infoBoth("NETWORKFILES_IFILE_NOT_FOUND", ifilename);
                            }
                        }
                    } else {
                        // Ordinary lines, including blanks and comments, get a space and the
                        // instance's IFILE start mark appended; sieveFile later strips these tags
                        // and wraps the tagged range in one pair of marks.
                        String genericLine = currentLine + " " + PostUtils.getIFileStartMark(instanceName);
                        writer.append(genericLine);
                    }
                    writer.newLine();
                }
            } catch (IOException e) {
                logger.infoBoth("NETWORKFILES_IFILE_FAIL");
                logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e, lang.txt("IOEXCEPTION_ERROR"));
                // The exception is logged and rethrown, so each recursion level logs it again as
                // the calls unwind.
                throw e;
            }
        }
    }

    /**
     * Registers a file for deletion on rollback. A fresh UUID in the key makes each key distinct,
     * even for the same instance and list.
     */
    private void logRemoveFile(String instanceName, String fileToRemove, RollBackList rollBackList) {
        logger.info(lang.entxt("START"));
        String removeFileKey = RollBackList.REMOVE_FILE.createPrefix(instanceName, Utilities.genUUID() + ":" + rollBackList.name());
        logger.info(lang.entxt("ADDING_JOB_CONTEXT", removeFileKey, fileToRemove, getJob().getJobId()));
        addJobContext(removeFileKey, fileToRemove);
        logger.info(lang.entxt("END"));
    }

    /**
     * Create a file delta record
     * @param rollBackList the file that should be rollback on restore
     * @param oldRecord the line in the file before change
     * @param newRecord the line in the file after change
     * @param instanceName instance to use to uniquely identify the job context record
     */
    private void logDeltaRecord(RollBackList rollBackList, String oldRecord, String newRecord, String instanceName) {
        // The key is the FILE_DELTA prefix plus ":<list>:<new line>", and the old line is the
        // value.
        String part = ":" + rollBackList.name() + ":" + newRecord;
        String recordKey = RollBackList.FILE_DELTA.createPrefix(instanceName, part);
        addJobContext(recordKey, oldRecord);
    }

    /**
     * Splits a network file into entries keyed by upper-cased name. A line starting with a space
     * or '(' continues the current entry, and any other kept line starts a new one. For example,
     * "DB1 =" followed by "  (DESCRIPTION=...)" gives key DB1 with both lines as its value.
     */
    private Map<String, String> generateMap(Path file) {
        Map<String, String> map = new HashMap<>();
        try {
            String entryName = "";
            StringBuilder entryValue = new StringBuilder();
            List<String> lines = Utilities.readFileToAry(file.toString());
            for (String line : lines) {
                // Only lines that are empty or start with '#' at column zero are dropped; a line
                // made only of spaces counts as a continuation.
                if (line.length() == 0 || line.startsWith("#")) { // skip empty and comment lines
                    continue;
                }
                if ((line.startsWith(" ") || line.startsWith("("))) {
                    entryValue.append(line);
                    entryValue.append(Constants.NEW_LINE);
                } else {
                    // The previous entry is stored once its value is non-empty; a later entry with
                    // the same name replaces an earlier one.
                    if (entryValue.length() != 0) {
                        map.put(entryName, entryValue.toString());
                    }
                    entryValue.setLength(0); //reset entry value
                    entryValue.append(line);
                    if (line.contains("=")) {
                        // The name is the text before the first '=', trimmed and upper-cased with
                        // the English locale, so "db1 =" and "DB1=" give the same key on any
                        // default locale.
                        entryName = line.substring(0, line.indexOf("=")).trim().toUpperCase(Locale.ENGLISH);
                        entryValue.append(Constants.NEW_LINE);
                    } else {
                        // A head line without '=' becomes its own key and, unlike the '=' case,
                        // gets no newline, so its first continuation joins the same text line.
                        entryName = line.trim().toUpperCase(Locale.ENGLISH);
                    }
                }
            }
            if (entryValue.length() != 0) {
                map.put(entryName, entryValue.toString());
            }
        } catch (IllegalArgumentException e) {
            // do nothing
        }
        return map;
    }

    /**
     * Backs up the target into TEMP_DIR, then appends every source entry whose key is missing from
     * the target, between start and end marks for oracleSid. Entries already in the target keep
     * the target's text.
     */
    public void mergeFiles(Path sourceFile, Path targetFile, String oracleSid) throws IOException {
        Map<String, String> sourceHash = generateMap(sourceFile);
        Map<String, String> targetHash = generateMap(targetFile);

        // In any case, we are going to backup target file
        String suffix =
                String.join(
                        "_",
                        sourceFile.getFileName().toString(),
                        upgcfg.getSID(),
                        upgcfg.getSourceVersion().replace(".", ""),
                        upgcfg.getTargetVersion().replace(".", ""),
                        ".backup");
        Path backupFile = Paths.get(upgcfg.path(Directories.TEMP_DIR.name())).resolve(suffix);
        logger.infoBoth("NETWORK_M14", backupFile.toString(), oracleSid);
        Files.copy(targetFile, backupFile, StandardCopyOption.REPLACE_EXISTING);

        // The first pass only counts missing keys, so no marks are written when there is nothing
        // to add; the backup is made regardless.
        int deltasToAdd = 0;
        for (Map.Entry<String, String> sourceEntry : sourceHash.entrySet()) {
            if (targetHash.get(sourceEntry.getKey()) == null) {
                deltasToAdd++;
            } else {
                logger.infoBoth("NETWORK_M16", sourceEntry.getKey(), targetFile, sourceFile);
            }
        }
        if (deltasToAdd == 0) {
            return;
        }
        try (BufferedWriter br = Files.newBufferedWriter(targetFile, StandardCharsets.UTF_8, StandardOpenOption.APPEND)) {
            logger.infoBoth("NETWORKFILES_MERGE", sourceFile, targetFile, targetFile);
            // Appending happens under the class-wide lock. Added entries follow HashMap iteration
            // order, not their order in the source.
            synchronized (NetworkFiles.class) {
                br.append(PostUtils.getStartMark(oracleSid));
                for (Map.Entry<String, String> sourceEntry : sourceHash.entrySet()) {
                    if (targetHash.get(sourceEntry.getKey()) == null) {
                        br.append(sourceEntry.getValue()).append(Constants.NEW_LINE);
                    }
                }
                br.append(PostUtils.getEndMark(oracleSid));
            }
        }
    }

    /**
     * Copies or merges a file that has the same name in both directories.
     */
    private void copyFile(Path sourceDir, Path targetDir, String fileName, boolean mergeFile, boolean updateOH)
            throws IOException {
        copyFile(sourceDir, targetDir, fileName, fileName, mergeFile, updateOH);
    }

    /**
     * Lets the source name differ from the target name; the local tnsnames copy uses this to read
     * the expanded temp file.
     */
    private void copyFile(Path sourceDir, Path targetDir, String sourceFileName, String targetFileName, boolean mergeFile, boolean updateOH)
            throws IOException {

        Path sourceFile = sourceDir.resolve(sourceFileName);
        Path targetFile = targetDir.resolve(targetFileName);
        try {
            // A missing source is not an error: the method returns normally, so the caller records
            // SUCCESS.
            if (!Files.exists(sourceFile)) {
                logger.info(lang.entxt("FILE_DOES_NOT_EXIST", sourceFile));
                return;
            }
            if (!Files.isReadable(sourceFile)) {
                logger.warnBoth("FILE_NOT_READABLE", sourceFile);
                throw new IOException(lang.txt("FILE_NOT_READABLE", sourceFile));
            }
            if (!Files.exists(targetDir)) {
                logger.info(lang.entxt("MKDIR", targetDir));
                Files.createDirectories(targetDir);
            }
            // With an existing target and no mergeFile, the target is left alone and no rollback
            // context is saved. With ignoreReadOnly set, a non-writable target is skipped;
            // otherwise mergeFiles appends the target's missing entries.
            if (Files.exists(targetFile)) {
                if (!mergeFile) { // don't override
                    return;
                }
                if (ignoreReadOnly) {
                    if (!Files.isWritable(targetFile)) { // read only file and user chose to ignore it
                        logger.info(lang.entxt("NETWORKFILES_READ_ONLY_OK", targetFile, upgcfg.getSID()));
                        return;
                    }
                }
                mergeFiles(sourceFile, targetFile, upgcfg.getSID());
            } else {
                // A new target needs a writable directory, and the copy keeps the source file's
                // attributes; since the file is new, it is registered for removal on rollback.
                if (!Files.isWritable(targetDir)) {
                    logger.warnBoth("DIR_NOT_WRITABLE", targetDir);
                    throw new IOException(lang.txt("DIR_NOT_WRITABLE", targetDir));
                }
                logger.infoBoth("NETWORKFILE_COPY_DETAIL", sourceFileName, sourceDir, targetDir);
                Files.copy(
                        sourceFile,
                        targetFile,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
                logger.infoBoth("NETWORKFILES_COPY_SUCCEED", sourceFileName);
                RollBackList rollBackList = generateContextKey(targetFile.toString());
                // register the new file for removal on rollback
                logRemoveFile(upgcfg.getSID(), targetFile.toString(), rollBackList);
            }

            // The rollback list comes from the source name; the local tnsnames temp file is named
            // after the tnsnames file, so it maps to TNSNAMES.
            RollBackList rollBackList = generateContextKey(sourceFile.toString());
            if (updateOH) {
                // Home paths are rewritten in the target file itself, within this instance's
                // marks, after the merge or copy.
                updateOracleHome(targetFile, upgcfg.getUpgradeNode(), upgcfg.getInstanceName(), rollBackList);
            }

            saveContextKey(sourceFile, targetFile, rollBackList);
        } catch (IOException e) {
            logger.errorBoth("NETWORKFILES_COPY_FAIL", sourceFileName);
            logger.error(
                    lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(),
                    e,
                    lang.txt("IOEXCEPTION_ERROR"));
            // Logged and rethrown so the caller records FAILURE; the finally block logs the end of
            // the copy on every path, early returns included.
            throw e;
        } finally {
            logger.infoBoth("NETWORKFILES_COPY_END", sourceFileName);
        }
    }

    /**
     * Register the copied file as a job context
     *
     * @param sourceFile  the path pointing to file from the source copy
     * @param targetFile  the path pointing to file into which the source file was copied
     * @param rollBackList mark
     */
    private void saveContextKey(Path sourceFile, Path targetFile, RollBackList rollBackList) {
        logger.info(lang.entxt("START"));

        String fullName = sourceFile.toString();
        logger.info(lang.entxt("NETWORK_M11", fullName));

        // No list matched the file name, so nothing is registered, and the END log line is skipped
        // on this path.
        if (rollBackList == RollBackList.UNDEFINED) {
            return;
        }

        // The key carries only the list prefix and the SID, so repeated saves of the same list for
        // one SID produce the same key.
        String contextKey = rollBackList.createPrefix(upgcfg.getSID());
        String contextValue = targetFile.toString();
        logger.info(lang.entxt("NETWORK_M13", contextKey, contextValue, getJob().getJobId()));

        addJobContext(contextKey, contextValue);
        logger.info(lang.entxt("END"));
    }

    /**
     * Maps a path to its rollback list by file-name suffix, tested in the order fstab, LDAP,
     * sqlnet, listener, tnsnames. The first match wins, and an unmatched name gives UNDEFINED.
     */
    private RollBackList generateContextKey(String fullName) {
        logger.info(lang.entxt("START"));
        if (fullName.endsWith(NetworkFile.ORANFSTAB.val())) {
            return RollBackList.ORANFSTAB;
        } else if (fullName.endsWith(NetworkFile.LDAP.val())) {
            return RollBackList.LDAP;
        } else if (fullName.endsWith(NetworkFile.SQLNET.val())) {
            return RollBackList.SQLNET;
        } else if (fullName.endsWith(NetworkFile.LISTENER.val())) {
            return RollBackList.LISTENER;
        } else if (fullName.endsWith(NetworkFile.TNSNAMES.val())) {
            return RollBackList.TNSNAMES;
        } else {
            logger.info(lang.entxt("NETWORK_M12", fullName));
            return RollBackList.UNDEFINED;
        }
    }

    /**
     * Replace source Oracle Home references in a configuration file with the target Oracle Home
     */
    private void updateOracleHome(Path networkFile, String node, String iName, RollBackList rollBackList) {
        // The file must exist and be readable and writable; otherwise nothing is changed or
        // recorded.
        if (!Files.exists(networkFile) || !Files.isReadable(networkFile) || !Files.isWritable(networkFile)) {
            return;
        }
        // The base-home pair runs before the home pair; each call reads the file again, so the
        // second pass sees the first pass's output.
        updateOracleHome(networkFile, node, iName, upgcfg.getSourceOrabaseHome(), upgcfg.getTargetOrabaseHome(), rollBackList);
        updateOracleHome(networkFile, node, iName, upgcfg.getSourceHome(), upgcfg.getTargetHome(), rollBackList);
    }

    /**
     * Replaces oldOracleHome with newOracleHome in lines from the instance's start-mark line up
     * to, but not including, its end-mark line. Each changed line is recorded as a FILE_DELTA
     * context entry whose value is the original line.
     */
    private void updateOracleHome(Path networkFile,
                                  String node,
                                  String instance,
                                  String oldOracleHome,
                                  String newOracleHome,
                                  RollBackList rollBackList) {
        synchronized (NetworkFiles.class) {
            try {
                List<String> fileContent = Files.readAllLines(networkFile, StandardCharsets.UTF_8);
                String startMark = PostUtils.getStartMark(instance).trim();
                String endMark = PostUtils.getEndMark(instance).trim();
                // Marks are matched as whole lines against the trimmed mark text, using the first
                // occurrence of each. A missing mark, or an end mark before the start mark, leaves
                // the file untouched.
                int startIndex = fileContent.indexOf(startMark);
                int endIndex = fileContent.indexOf(endMark);

                if (startIndex < 0
                        || endIndex < 0
                        || endIndex < startIndex) {
                    return;
                }

                boolean matchFound = false;
                for (int lineIndex = startIndex; lineIndex < endIndex; lineIndex++) {
                    String oldLine = fileContent.get(lineIndex);
                    // This is plain substring replacement of every occurrence: with old /a/h1 and
                    // new /b/h2, "/a/h1/network" becomes "/b/h2/network" and "/a/h10" becomes
                    // "/b/h20".
                    if (oldLine.contains(oldOracleHome)) {
                        String newLine = oldLine.replace(oldOracleHome, newOracleHome);
                        fileContent.set(lineIndex, newLine);
                        matchFound = true;
                        // log only the changing line. For rollback
                        String lineUpdate = rollBackList.name() + ":" + node + ":" + lineIndex + ":" + newLine;
                        addJobContext(RollBackList.FILE_DELTA.createPrefix(upgcfg.getSID(), lineUpdate), oldLine);
                    }
                }
                // The file is written back only when at least one line changed.
                if (matchFound) {
                    Utilities.writeAryToFile(fileContent, networkFile.toString());
                    logger.infoBoth("NETWORKFILES_UPDATE_OH", networkFile);
                } else {
                    logger.infoBoth("NETWORKFILES_UPDATE_OH_NOT_FOUND", networkFile);
                }
            } catch (IOException | UpgException e) {
                logger.infoBoth("NETWORKFILES_UPDATE_OH_FAILURE", networkFile);
            }
        }
    }

    @Override
    public void executeStep() throws AutoUpgException {
        // The local copy runs first; if it throws, remote nodes are not processed, and remote
        // copying runs only for clusterware resources.
        copyNetworkFilesOnCurrentNode();
        if (upgcfg.getRACInfo().isClusterwareResource()) {
            copyNetworkFilesOnOuterNodes();
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("NETWORKFILES_MSG");
    }

    @Override
    public String getDetails() {
        return getLangDetails(lang::txt);
    }

    @Override
    public String getENDetails() {
        return getLangDetails(lang::entxt);
    }

    /**
     * Builds one NETWORKFILES_DETAILS block per cluster node, each holding a tnsnames line and a
     * sqlnet line, using whichever text function, localized or English, is passed in.
     */
    private String getLangDetails(Language.LangChoice langFunc) {
        StringBuilder sb = new StringBuilder();
        upgcfg
                .getRACInfo()
                .getNodes()
                .forEach(
                        instance -> {
                            sb.append(
                                    langFunc.choice(
                                            "NETWORKFILES_DETAILS",
                                            upgcfg.getDbName(),
                                            getLineDetails(NetworkFile.TNSNAMES, instance, langFunc),
                                            getLineDetails(NetworkFile.SQLNET, instance, langFunc)));
                        });
        return sb.toString();
    }

    /**
     * Only tnsnames and sqlnet have status maps; any other kind throws IllegalArgumentException.
     * The line shows the local target TNS path, the status name looked up as a message key, and
     * for FAILURE the stored exception text, otherwise the NONE text.
     */
    private String getLineDetails(
            NetworkFile networkFile, Instance instance, Language.LangChoice langFunc) {
        Map<String, PostStatus> statusMap;
        Map<String, IOException> exceptionMap;
        switch (networkFile) {
            case SQLNET:
                statusMap = sqlnetStatusMap;
                exceptionMap = sqlnetExceptionMap;
                break;
            case TNSNAMES:
                statusMap = tnsnamesStatusMap;
                exceptionMap = tnsnamesExceptionMap;
                break;
            default:
                throw new IllegalArgumentException(networkFile.name());
        }
        String iName = instance.getInstanceName();
        return langFunc.choice(
                "NETWORKFILES_DETAILS_LINE",
                targetTnsDir.resolve(networkFile.val()).toString(),
                langFunc.choice(statusMap.get(iName).name()),
                statusMap.get(iName) == PostStatus.FAILURE
                        ? exceptionMap.get(iName).toString()
                        : langFunc.choice("NONE"));
    }
}
