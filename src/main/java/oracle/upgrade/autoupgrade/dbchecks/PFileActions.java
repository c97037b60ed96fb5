/*
 * Keeps three parameter-file copies (before, during and after the upgrade) on disk and applies
 * user edits to them. createPFiles builds the before file through a PFileReplicator and copies it
 * to the other two. updatePFiles reads a marker comment from each file. If any file is missing,
 * carries a different build hash or spfile content hash, or is 24 hours old or more, it deletes
 * all three and rebuilds them. customPFiles removes and adds parameters in the during and after
 * files from user lists. The replicator set by createPFiles is shared state that updatePFiles
 * later reads.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileReplicator;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Maintains the parameter files used around an upgrade:
 *       1. Before file - captured before the upgrade starts.
 *       2. During file - a copy of the before file, used during the upgrade.
 *       3. After file - a copy of the before file, used after the upgrade.
 * Existing files are re-used unless one of them is missing, was written by a different build,
 * no longer matches the current spfile content or is at least 24 hours old; in that case all
 * three files are deleted and created again.
 */
public class PFileActions {

    /**
     * Shared singletons; settings supplies the deploy mode that decides whether and how
     * createPFiles builds files.
     */
    private final Language lang = Language.getInstance();
    private final Settings settings = Settings.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    /**
     * The three paths are resolved once in the constructor and never change, so every method on
     * this instance works on the same files.
     */
    private final String duringUpgPFile;
    private final String afterUpgPFile;
    private final String beforeUpgPFile;
    /**
     * Assigned only in createPFiles; updatePFiles reads it for the current spfile content, so
     * createPFiles must have run on this instance before the content-hash step is reached.
     */
    private PFileReplicator pFileReplicator;

    public PFileActions(UpgradeConfig uc, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
        this.beforeUpgPFile = PFileLocation.getBeforePFileLocation(uc);
        this.duringUpgPFile = PFileLocation.getDuringPFileLocation(uc);
        this.afterUpgPFile = PFileLocation.getAfterPFileLocation(uc);
    }

    /**
     * We will create pfile (or spfile) file with replicator.
     */
    public void createPFiles() throws IOException {

        // In POSTFIXUPS mode nothing is created and pFileReplicator is left unassigned.
        if(settings.getDepMode() == DeployMode.POSTFIXUPS) {
            return;
        }

        // UPGRADE mode gets its replicator from the upgrade-mode factory, and every other mode
        // that reaches here uses the plain factory; both are given the before-file path.
        if(this.settings.getDepMode() == DeployMode.UPGRADE) {
            pFileReplicator = PFileReplicator.newInstanceUpgMode(this.uc, logger, beforeUpgPFile);
        } else {
            pFileReplicator = PFileReplicator.newInstance(this.uc, logger, beforeUpgPFile);
        }

        File before;
        // An existing before file is reused as is; only a missing one is generated, and the path
        // createPFile returns becomes the source for the copies.
        if(!Files.exists(Paths.get(beforeUpgPFile))) {
            before = new File(pFileReplicator.createPFile());
        } else {
            before = new File(beforeUpgPFile);
        }
        File during = new File(duringUpgPFile);
        // During and after files are copied only when absent, so existing copies and their edits
        // are kept; without that test Files.copy would throw on an existing target.
        if(!during.exists()) Files.copy(before.toPath(), during.toPath());
        File after = new File(afterUpgPFile);
        if(!after.exists()) Files.copy(before.toPath(), after.toPath());
    }

    /**
     * Check before, during and after upgrade parameter files, be sure they are not outdated.
     * If build hash is different, the spfile content has changed or a file is too old, we will recreate the files
     * @throws IOException in case of errors during IO.
     */
    void updatePFiles() throws IOException {

        logger.info(lang.entxt("START"));

        File before = new File(beforeUpgPFile);
        File during = new File(duringUpgPFile);
        File after = new File(afterUpgPFile);

        // The checks run in a fixed order: existence, build hash, content hash, then age. The
        // first failure triggers a full rebuild and returns, so the later checks never read a
        // missing or stale file.
        boolean beforeNotExists = !before.exists();
        boolean duringNotExists = !during.exists();
        boolean afterNotExists = !after.exists();

        logger.info(lang.entxt("PFA_M9", beforeNotExists, duringNotExists, afterNotExists));

        // A single missing file is enough to delete all three, which keeps the set consistent.
        // Each rebuild is followed by stripping hidden parameters from the new during and after
        // files.
        if(beforeNotExists || duringNotExists || afterNotExists) {
            logger.info(lang.entxt("PFA_M4", beforeNotExists, duringNotExists, afterNotExists));
            deletePFile(beforeUpgPFile);
            deletePFile(duringUpgPFile);
            deletePFile(afterUpgPFile);
            createPFiles();
            removeHiddenParameters();
            return;
        }

        // A file without the marker line yields "N/A" for both hashes, and that value goes into
        // the comparisons below.
        PFileData pFileDataBefore = scanPFile(before);
        PFileData pFileDataDuring = scanPFile(during);
        PFileData pFileDataAfter = scanPFile(after);

        boolean beforeHash = isBuildHashDifferentToPFile(pFileDataBefore);
        boolean duringHash = isBuildHashDifferentToPFile(pFileDataDuring);
        boolean afterHash = isBuildHashDifferentToPFile(pFileDataAfter);

        logger.info(lang.entxt("PFA_M12", beforeHash, duringHash, afterHash));

        if(beforeHash || duringHash || afterHash) {
            logger.info(lang.entxt("PFA_M5", beforeHash, duringHash, afterHash));
            deletePFile(beforeUpgPFile);
            deletePFile(duringUpgPFile);
            deletePFile(afterUpgPFile);
            createPFiles();
            removeHiddenParameters();
            return;
        }

        try {
            // Reads the live spfile content and reduces it to a summary string. Each file's marker
            // holds the summary taken when it was written, so a parameter change since then makes
            // them differ.
            Multimap<String, String> content = pFileReplicator.spfileContent();
            String currentContentHash = pFileReplicator.summary(content);

            boolean beforeContentHash = isContentHashDifferentToPFile(pFileDataBefore, currentContentHash);
            boolean duringContentHash = isContentHashDifferentToPFile(pFileDataDuring, currentContentHash);
            boolean afterContentHash = isContentHashDifferentToPFile(pFileDataAfter, currentContentHash);

            logger.info(lang.entxt("PFA_M10", beforeContentHash, duringContentHash, afterContentHash));

            if(beforeContentHash || duringContentHash || afterContentHash) {

                logger.info(lang.entxt("PFA_M7", beforeContentHash, duringContentHash, afterContentHash));
                deletePFile(beforeUpgPFile);
                deletePFile(duringUpgPFile);
                deletePFile(afterUpgPFile);
                createPFiles();
                removeHiddenParameters();
                return;
            }
        } catch (SQLException e) {
            // A database error while reading the spfile aborts the update as an unchecked
            // exception instead of keeping files that may be stale.
            throw new IllegalStateException(e.getMessage(), e);
        }

        // Modification times are turned into local date-times in the system zone so they can be
        // compared with LocalDateTime.now().
        LocalDateTime beforeM = LocalDateTime.ofInstant(Instant.ofEpochMilli(before.lastModified()), ZoneId.systemDefault());
        LocalDateTime duringM = LocalDateTime.ofInstant(Instant.ofEpochMilli(during.lastModified()), ZoneId.systemDefault());
        LocalDateTime afterM = LocalDateTime.ofInstant(Instant.ofEpochMilli(after.lastModified()), ZoneId.systemDefault());
        LocalDateTime now = LocalDateTime.now();

        // until(..., HOURS) counts whole hours and truncates. A file modified 23 h 59 min ago
        // gives 23 and is kept, while one modified 24 h 1 min ago gives 24 and forces the rebuild.
        boolean beforeIsTooOld = beforeM.until(now, ChronoUnit.HOURS) >= 24;
        boolean duringIsTooOld = duringM.until(now, ChronoUnit.HOURS) >= 24;
        boolean afterIsTooOld = afterM.until(now, ChronoUnit.HOURS) >= 24;

        logger.info(lang.entxt("PFA_M11", beforeIsTooOld, duringIsTooOld, afterIsTooOld));

        if(beforeIsTooOld || duringIsTooOld || afterIsTooOld) {
            logger.info(lang.entxt("PFA_M6", beforeIsTooOld, duringIsTooOld, afterIsTooOld));
            deletePFile(beforeUpgPFile);
            deletePFile(duringUpgPFile);
            deletePFile(afterUpgPFile);
            createPFiles();
            removeHiddenParameters();
        }
    }

    /**
     * Compares the recorded build hash with build.hash from the resources.common.build_info
     * bundle, which is loaded on each call. A bundle without that key is logged and raises an
     * IllegalStateException with no message, which escapes updatePFiles.
     */
    private boolean isBuildHashDifferentToPFile(PFileData data) {
        ResourceBundle buildInfo = ResourceBundle.getBundle("resources.common.build_info");
        if(!buildInfo.containsKey("build.hash")) {
            logger.error(lang.entxt("PFA_ERROR_BUILD_HASH"), lang.txt("PFA_ERROR_BUILD_HASH"));
            throw new IllegalStateException();
        }
        return !data.buildHash.equals(buildInfo.getString("build.hash"));
    }

    /**
     * Plain string inequality; true means the file was written from different spfile content.
     */
    private boolean isContentHashDifferentToPFile(PFileData data, String currentContentHash) {
        return !data.contentHash.equals(currentContentHash);
    }

    /**
     * Returns the hashes from the first trimmed line that is a comment naming DBUpgradeInspector
     * followed by hash[...] and content[...], matched case-insensitively. For example, "#
     * DBUpgradeInspector build hash[ab12] content[cd34]" gives ab12 and cd34. Both stay "N/A" when
     * no line matches or the file cannot be opened, which is only logged as a warning.
     */
    private PFileData scanPFile(File pFile) throws IOException {
        String buildHash = "N/A";
        String contentHash = "N/A";

        logger.info(lang.entxt("PFA_M13", pFile.getAbsolutePath()));

        try (BufferedReader input = new BufferedReader(new FileReader(pFile))) {
            String currentLinePFile;

            String regex = "^#.*DBUpgradeInspector.*hash\\s*\\[\\s*(\\w+)\\s*].*content\\[\\s*(\\w+)\\s*]\\s*$";
            Pattern lineRegex = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            while ((currentLinePFile=input.readLine())!=null) {
                Matcher matcher = lineRegex.matcher(currentLinePFile.trim());
                if (matcher.matches()) {
                    buildHash = matcher.group(1);
                    contentHash = matcher.group(2);
                    // Only the first matching line counts; any later marker lines are ignored.
                    break;
                }
            }

        } catch (FileNotFoundException e) {
            logger.warn(lang.entxt("PFM_FILENOTFOUNDEXCEPTION",pFile), lang.txt("PFM_FILENOTFOUNDEXCEPTION",pFile));
        }

        logger.info(lang.entxt("PFA_M14", pFile.getAbsolutePath(), buildHash, contentHash));
        return new PFileData(buildHash, contentHash);
    }

    /**
     * A missing file is a no-op, and a failed delete is only warned about. A leftover before file
     * is then reused by createPFiles, and leftover during or after files are not overwritten.
     */
    private void deletePFile(String pFile) {
        File file = new File(pFile);
        if(file.exists() && !file.delete())
            logger.warn(lang.entxt("ERROR_DELETING_FILE", file.getAbsoluteFile()), lang.txt("ERROR_DELETING_FILE", file.getAbsoluteFile()));
    }

    /**
     * For each of the during and after files, deletions run before additions, and global lists run
     * before local ones. Since an addition first removes the parameter, a local add overrides a
     * global add of the same name. A local delete can also remove a parameter that a global list
     * added.
     */
    public void customPFiles() {
        // Global parameters
        deleteParametersInPFile(
            uc.getGlobalDelDuringUpgradePFile(),
            this.duringUpgPFile);

        addParametersToPFile(
            uc.getGlobalAddDuringUpgradePFile(),
            this.duringUpgPFile);

        deleteParametersInPFile(
            uc.getGlobalDelAfterUpgradePFile(),
            this.afterUpgPFile);

        addParametersToPFile(
            uc.getGlobalAddAfterUpgradePFile(),
            this.afterUpgPFile);

        // Local parameters
        deleteParametersInPFile(
            uc.getLocalDelDuringUpgradePFile(),
            this.duringUpgPFile);

        addParametersToPFile(
            uc.getLocalAddDuringUpgradePFile(),
            this.duringUpgPFile);

        deleteParametersInPFile(
            uc.getLocalDelAfterUpgradePFile(),
            this.afterUpgPFile);

        addParametersToPFile(
            uc.getLocalAddAfterUpgradePFile(),
            this.afterUpgPFile);
    }

    /**
     * "N/A" means no list is configured; otherwise each line of the list file names a parameter to
     * remove from the target. A key=value line is parsed with the target manager's own parameter
     * pattern, and a bare name with the local pattern. Both take the name from group 2.
     */
    private void deleteParametersInPFile(String listOfParameters, String targetPfile) {
        if(listOfParameters.equals("N/A")) return;

        logger.info(lang.entxt("PFA_M1", listOfParameters, targetPfile));

        PFileManager manager = PFileManager.newInstance(new File(targetPfile), logger, uc.getInstanceName());

        Pattern keyValuePattern = manager.getParamRegex();

        // With instance name orcl, "orcl.sga_target" and "*.sga_target" both yield sga_target.
        // Lines starting with # never match because of the negative lookahead. The instance name
        // is inserted into the regex text as is.
        String keysRegex = "^(?!#)(\\*\\.|INSTANCENAME\\.)?([a-zA-Z0-9_]+)\\s*#*.*"
            .replace("INSTANCENAME", String.valueOf(this.uc.getInstanceName()));

        logger.debug("regex [" + keysRegex + "] will be used for param deletion detection");
        Pattern keysPattern = Pattern.compile(keysRegex, Pattern.CASE_INSENSITIVE);

        try {
            List<String> filesContent = Files.readAllLines(Paths.get(listOfParameters));
            for(String line: filesContent) {
                Matcher keyValueMatcher = keyValuePattern.matcher(line);
                Matcher keyMatcher = keysPattern.matcher(line);

                boolean keyValueMatcherB = keyValueMatcher.matches();
                boolean keyMatcherB = keyMatcher.matches();

                logger.debug("[" + line + "]" + " keyValueMatcherB " + keyValueMatcherB + " keyMatcherB " + keyMatcherB);

                String paramName;
                if(keyValueMatcherB) {
                    paramName = keyValueMatcher.group(2);
                } else if (keyMatcherB) {
                    paramName = keyMatcher.group(2);
                } else {
                    // Blank lines and comments are skipped silently; any other unparseable line is
                    // warned about and skipped rather than failing the whole list.
                    if(line.length() > 0 && !line.startsWith("#")) {
                        logger.warn(lang.entxt("PFA_M2", line),
                            lang.txt("PFA_M2", line));
                    }
                    continue;
                }
                manager.removeParameter(paramName);
            }
        } catch (IOException e) {
            // An IOException anywhere in the loop stops the remaining deletions and is only
            // logged; the caller is not told.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Reads the list file as a parameter file itself and copies every parameter and its value into
     * the target, tagged with a fixed comment.
     */
    private void addParametersToPFile(String listOfParameters, String targetPfile) {
        if(listOfParameters.equals("N/A")) return;

        logger.info(lang.entxt("PFA_M3", listOfParameters, targetPfile));

        PFileManager source = PFileManager.newInstance(new File(listOfParameters), logger, uc.getInstanceName());
        PFileManager target = PFileManager.newInstance(new File(targetPfile), logger, uc.getInstanceName());

        // An IOException for one parameter is logged and the loop moves on, so one bad entry does
        // not stop the rest.
        for(String paramName: source.getAllParameters()) {
            try {
                // Always remove
                target.removeParameter(paramName);
                // ...and then add
                target.addParameterToPFile(paramName, source.readParamValFromPFile(paramName), "added as per user request");
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Removes hidden (underscore) parameters from the during and after files when configured to do so.
     */
    public void removeHiddenParameters() {
        // Does nothing unless the config asks for it; the before file is never edited, so it still
        // holds the original hidden parameters.
        if(!uc.isRemoveUnderscoreParameters()) return;

        List<String> pfiles = Arrays.asList(duringUpgPFile, afterUpgPFile);

        for(String pfile : pfiles) {
            PFileManager manager = PFileManager.newInstance(new File(pfile), logger, uc.getInstanceName());
            manager.removeHiddenParameters();
        }
    }

    public String getDuringUpgPFile() {
        return duringUpgPFile;
    }

    public String getAfterUpgPFile() {
        return afterUpgPFile;
    }

    public String getBeforeUpgPFile() {
        return beforeUpgPFile;
    }

    /**
     * Holds the two hashes read from a file's marker line, or "N/A" for each when no marker was
     * found.
     */
    private static class PFileData {

        private final String buildHash;
        private final String contentHash;

        PFileData(String buildHash, String contentHash) {
            this.buildHash = buildHash;
            this.contentHash = contentHash;
        }
    }
}
