package oracle.upgrade.commons.helpers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.Channels;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.UPG1606;
import oracle.upgrade.autoupgrade.utils.errors.UPG1607;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ReleaseConstants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Common static helpers shared by the upgrade modules: versions, files, loggers, threads and
 * small database lookups.
 * <p>
 * Constants reads {@link #getWindowsCmd()} while it is being initialized, so this class keeps no
 * static field that copies a value of Constants.
 */
public class Utilities {

    private static final Language lang = Language.getInstance();

    private Utilities() {
    }

    // ------------------------------------------------------------------ versions

    /**
     * Compares two dotted versions part by part as numbers; a missing part counts as 0, so
     * "19" equals "19.0.0.0.0".
     *
     * @return -1, 0 or 1
     */
    public static int cmpVersions(String version1, String version2) {
        final String[] parts1 = version1.split("\\.");
        final String[] parts2 = version2.split("\\.");
        final int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            final long part1 = i < parts1.length ? Long.parseLong(parts1[i].trim()) : 0L;
            final long part2 = i < parts2.length ? Long.parseLong(parts2[i].trim()) : 0L;
            if (part1 != part2) {
                return part1 < part2 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Compares only the first {@code dots} + 1 parts of both versions, e.g. with 0 dots only the
     * major versions are compared.
     */
    public static int cmpVersions(String version1, String version2, int dots) {
        return cmpVersions(convert_version_to_n_dots(version1, dots), convert_version_to_n_dots(version2, dots));
    }

    public static int cmpVersions(String version1, Version version2) {
        return cmpVersions(version1, version2.val());
    }

    public static int cmpVersions(String version1, Version version2, int dots) {
        return cmpVersions(version1, version2.val(), dots);
    }

    public static int cmpVersions(Version version1, String version2) {
        return cmpVersions(version1.val(), version2);
    }

    /**
     * Pads with ".0" or cuts the version so that it has exactly {@code dots} dots, e.g.
     * ("19", 4) gives "19.0.0.0.0" and ("12.2.0.1.0", 0) gives "12".
     */
    public static String convert_version_to_n_dots(String version, int dots) {
        final String[] parts = version.split("\\.");
        final StringBuilder sb = new StringBuilder(parts[0]);
        for (int i = 1; i <= dots; i++) {
            sb.append('.').append(i < parts.length ? parts[i] : "0");
        }
        return sb.toString();
    }

    /**
     * @return the first part of the version as a number, e.g. 19 for "19.3.0.0.0"
     */
    public static int getMajorVersion(String version) {
        return Integer.parseInt(convert_version_to_n_dots(version, 0).trim());
    }

    /**
     * Number of times the character appears in the text.
     */
    public static int occurs(String text, char c) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    public static int occurs(Version version, char c) {
        return occurs(version.val(), c);
    }

    /**
     * Number of non-overlapping occurrences of {@code sub} in {@code text}.
     */
    public static int countMatches(String sub, String text) {
        if (sub == null || sub.isEmpty() || text == null) {
            return 0;
        }
        int count = 0;
        int idx = text.indexOf(sub);
        while (idx != -1) {
            count++;
            idx = text.indexOf(sub, idx + sub.length());
        }
        return count;
    }

    /**
     * The compatible value a database gets by default in the given release, or "N/A" for a
     * release that is not known.
     */
    public static String getDefaultCompatible(String targetVersion) {
        switch (convert_version_to_n_dots(targetVersion, 0)) {
            case "12":
                return cmpVersions(targetVersion, Version.V122, 1) == 0 ? "12.2.0" : "N/A";
            case "18":
            case "19":
            case "21":
            case "23":
                return convert_version_to_n_dots(targetVersion, 0) + ".0.0";
            default:
                return "N/A";
        }
    }

    /**
     * The session parameter that hides PDB$SEED from the CDB_ views; it exists from 12.1.0.2 on.
     */
    public static Optional<String> getExcludeSeedParam(String sourceVersion) {
        if (cmpVersions(sourceVersion, Version.V12102) >= 0) {
            return Optional.of("\"_exclude_seed_cdb_view\"");
        }
        return Optional.empty();
    }

    /**
     * Throws when the target release is not one this tool knows (UPG1607) or when the source
     * version is not in the list of versions the target release can upgrade (UPG1606).
     */
    public static void validateSupportedVersionForTheUpgradeScenario(UpgradeConfig uc, UpgLogger logger, DeployMode depMode)
            throws UPG1606, UPG1607 {
        final String sourceVersion = uc.getSourceVersion();
        final String targetVersion = uc.getTargetVersion();
        logger.debug("validating upgrade from " + sourceVersion + " to " + targetVersion + " in mode " + depMode);
        final Map<String, String> releaseConstants;
        try {
            releaseConstants = new ReleaseConstants(targetVersion).getReleaseConstants();
        } catch (IllegalArgumentException e) {
            logger.debug("unsupported target version " + targetVersion);
            throw new UPG1607();
        }
        // From 18 on a release is named by its major only, before that by four parts
        final String sourceRelease = getMajorVersion(sourceVersion) >= Constants.START_VERSION_FOR_2_DIGIT_COMPARISON
                ? convert_version_to_n_dots(sourceVersion, 0)
                : convert_version_to_n_dots(sourceVersion, 3);
        final String upgradable = releaseConstants.get("C_UPGRADABLE_VERSIONS");
        if (!Arrays.asList(upgradable.split(",")).contains(sourceRelease)) {
            logger.debug("source release " + sourceRelease + " not in " + upgradable);
            throw new UPG1606();
        }
    }

    // ------------------------------------------------------------------ files

    /**
     * Reads the file into a list of its lines.
     *
     * @throws IllegalArgumentException when the file cannot be read
     */
    public static List<String> readFileToAry(String filePath) {
        try {
            return Files.readAllLines(Paths.get(filePath), Charset.defaultCharset());
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString(), e);
        }
    }

    /**
     * Reads the whole file into one string, line separators included.
     */
    public static String readFile(String filePath) throws UpgException {
        try {
            return new String(Files.readAllBytes(Paths.get(filePath)), Charset.defaultCharset());
        } catch (IOException e) {
            throw new UpgException(e.toString(), e);
        }
    }

    /**
     * Writes each element followed by a line separator, replacing the file.
     */
    public static void writeAryToFile(List<String> lines, String filePath) throws UpgException {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(filePath))) {
            for (String line : lines) {
                bw.write(line);
                bw.write(Constants.NEW_LINE);
            }
        } catch (IOException e) {
            throw new UpgException(e.toString(), e);
        }
    }

    /**
     * Copies the file, replacing the target if it exists.
     */
    public static void copyFile(String source, String target) throws UpgException {
        try {
            Files.copy(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UpgException(e.toString(), e);
        }
    }

    /**
     * A file named by a configuration parameter is valid when it is not set ("N/A") or is a
     * readable file.
     *
     * @param file      the file name
     * @param reference the parameter that named it, for the error message
     */
    public static boolean checkFile(String file, String reference, UpgLogger logger) {
        if (file == null || file.equals(Constants.NOT_DEFINED)) {
            return true;
        }
        final File f = new File(file);
        if (f.exists() && f.isFile() && f.canRead()) {
            return true;
        }
        logger.error(lang.entxt("INVALID_VALUE", reference, file), lang.txt("INVALID_VALUE", reference, file));
        return false;
    }

    public static boolean validateDirectory(String directory, String parameter, UpgLogger logger) {
        return validateDirectory(directory, parameter, logger, true);
    }

    /**
     * @param logError whether a missing directory is logged as an error
     * @return true when the directory exists
     */
    public static boolean validateDirectory(String directory, String parameter, UpgLogger logger, boolean logError) {
        final File dir = new File(directory);
        if (dir.isDirectory()) {
            return true;
        }
        if (logError) {
            logger.error(lang.entxt("INVALID_VALUE", parameter, directory), lang.txt("INVALID_VALUE", parameter, directory));
        }
        return false;
    }

    /**
     * A log directory is created when missing, and must be a writable directory.
     */
    public static boolean validateLogDirectory(String directory, String parameter, UpgLogger logger) {
        final File dir = new File(directory);
        if (!dir.exists()) {
            logger.info(lang.entxt("MKDIR", directory));
            if (!dir.mkdirs()) {
                logger.error(lang.entxt("MKDIR_FAILED", directory), lang.txt("MKDIR_FAILED", directory));
                return false;
            }
        }
        if (dir.isDirectory() && dir.canWrite()) {
            return true;
        }
        logger.error(lang.entxt("INVALID_VALUE", parameter, directory), lang.txt("INVALID_VALUE", parameter, directory));
        return false;
    }

    /**
     * The path with every symbolic link resolved; the part of the path that does not exist yet
     * is kept as it is.
     */
    public static Path getPathNoSymlinks(Path path) throws IOException {
        final Path absolute = path.toAbsolutePath().normalize();
        Path existing = absolute;
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        if (existing == null) {
            return absolute;
        }
        return existing.toRealPath().resolve(existing.relativize(absolute));
    }

    /**
     * Asks asmcmd of the environment's home whether the file exists in ASM.
     */
    public static boolean fileExistsInAsm(Path path, ExecutionEnv env, UpgLogger logger) {
        final String asmCmdExec = env.getOracleHome() + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "asmcmd";
        final List<String> commands = Arrays.asList(asmCmdExec, "ls", path.toString());
        final ExecuteProcess.ProcessResult result = new ExecuteProcess(env, logger).doCmds(commands, null, null, true);
        final boolean exists = result.wasSuccessful() && !result.getRawOutput().contains("ASMCMD-");
        logger.info(path + " [" + exists + "]");
        return exists;
    }

    /**
     * MD5 of the file contents, in upper-case hexadecimal.
     */
    public static String configFileChecksum(String file) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(Files.readAllBytes(Paths.get(file)));
            return DatatypeConverter.printHexBinary(md.digest()).toUpperCase();
        } catch (IOException e) {
            return ""; // an unreadable file has no checksum; the caller's own read of it reports the error
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ text and misc

    public static String bytesToBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] base64ToBytes(String base64) {
        return Base64.getDecoder().decode(base64);
    }

    public static String genUUID() {
        return UUID.randomUUID().toString();
    }

    public static int getCurrentYear() {
        return Year.now().getValue();
    }

    /**
     * Current UTC time in the {@link Constants#fullDateFormat} layout, the one
     * {@link #parseDate(String, String)} reads back.
     */
    public static String getUtcDate() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern(Constants.fullDateFormat));
    }

    public static LocalDateTime parseDate(String date, String pattern) {
        return LocalDateTime.parse(date, DateTimeFormatter.ofPattern(pattern));
    }

    public static String list2text(List<String> list) {
        return String.join(Constants.NEW_LINE, list);
    }

    /**
     * The exception with its stack trace, as printed.
     */
    public static String formatTrace(Exception e) {
        final StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String getClassName(Class<?> clazz) {
        return getClassName(clazz, true);
    }

    /**
     * @param noPackage true for the name without the package, false for the full name
     */
    public static String getClassName(Class<?> clazz, boolean noPackage) {
        final String name = clazz.getName();
        return noPackage ? name.substring(name.lastIndexOf('.') + 1) : name;
    }

    /**
     * The command interpreter used to run commands on Windows.
     */
    public static String getWindowsCmd() {
        final String comSpec = System.getenv("ComSpec");
        return comSpec != null ? comSpec : "cmd.exe";
    }

    /**
     * Asks the question on the console until the answer is the affirmative or the negative value
     * (in any case); an empty answer, the end of input or a read error give the default value.
     */
    public static String usrConfirmation(String question, String defaultValue, String affirmativeValue, String negativeValue) {
        final BufferedReader br = new BufferedReader(new InputStreamReader(
                Channels.newInputStream(new FileInputStream(FileDescriptor.in).getChannel())));
        while (true) {
            System.out.print(question + " ");
            final String answer;
            try {
                answer = br.readLine();
            } catch (IOException e) {
                return defaultValue;
            }
            if (answer == null || answer.trim().isEmpty()) {
                return defaultValue;
            }
            final String trimmed = answer.trim();
            if (trimmed.equalsIgnoreCase(affirmativeValue) || trimmed.equalsIgnoreCase(negativeValue)) {
                return trimmed;
            }
        }
    }

    /**
     * Thread factory for the pools: daemon threads named name-1, name-2, ...
     */
    public static ThreadFactory threadPoolFactory(String name) {
        final AtomicInteger counter = new AtomicInteger(0);
        return runnable -> {
            final Thread thread = Executors.defaultThreadFactory().newThread(runnable);
            thread.setName(name + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    // ------------------------------------------------------------------ loggers

    /**
     * A logger with no file and a silent console.
     */
    public static UpgLogger getNoLoggingLogger() {
        return new UpgLoggerBuilder().create();
    }

    /**
     * A logger of its own file only: it shares no local or incident log with the stage logger,
     * so it is closed with {@link UpgLogger#stopLogger()}.
     */
    public static UpgLogger createNonSharedLogger(String logsBase, String logName, String sid) {
        final UpgLogger logger = new UpgLoggerBuilder(logsBase)
                .newAppender(logName)
                .debug(Settings.getInstance().isDebug())
                .create();
        logger.info(lang.entxt("ORACLE_SID") + "=" + sid);
        return logger;
    }

    /**
     * One logger for the container, keyed by its name. It writes to its own file in logsBase and
     * shares the local and incident logs of the given logger.
     */
    public static Map<String, UpgLogger> createTmpLogger(String stageName, String conName, String logsBase, UpgLogger logger) {
        final Map<String, UpgLogger> loggers = new HashMap<>();
        final String logName = stageName.toLowerCase() + "_" + conName.replaceAll("\\W", "_").toLowerCase() + ".log";
        loggers.put(conName, new UpgLoggerBuilder(logsBase)
                .newAppender(logName)
                .shareLocalLoggers(logger)
                .shareIncidentLoggers(logger)
                .debug(logger.isDebug())
                .create());
        return loggers;
    }

    /**
     * Loggers as in {@link #createTmpLogger} for every container the stage works on: CDB$ROOT and
     * the PDBs (named as in the stage) of a CDB, or the SID of a non-CDB.
     */
    public static Map<String, UpgLogger> createTmpLoggers(String stageName, UpgradeConfig uc, String logsBase,
                                                          UpgLogger logger, Stage stage) {
        final List<String> conNames = new ArrayList<>();
        if (uc.isCdb()) {
            conNames.add(Constants.CDBROOT);
            conNames.addAll(uc.getPdbNamesList(stage));
        } else {
            conNames.add(uc.getSID());
        }
        final Map<String, UpgLogger> loggers = new HashMap<>();
        for (String conName : conNames) {
            loggers.putAll(createTmpLogger(stageName, conName, logsBase, logger));
        }
        return loggers;
    }

    /**
     * Closes the files of the loggers made by {@link #createTmpLoggers} (not the shared ones) and
     * empties the map.
     */
    public static void cleanUpTempLoggers(Map<String, UpgLogger> loggers) {
        loggers.values().forEach(UpgLogger::stopStageLogger);
        loggers.clear();
    }

    // ------------------------------------------------------------------ job and containers

    /**
     * The stage the job of this configuration is in; SETUP when no job has started.
     */
    public static Stage getJobStage(UpgradeConfig uc) {
        try {
            return oracle.upgrade.autoupgrade.utils.schema.Utilities.getJobFromUpgradeConfig(uc)
                    .map(Job::getStage)
                    .orElse(Stage.SETUP);
        } catch (IllegalStateException e) {
            // no settings yet: the configuration is still being read and no job has started
            return Stage.SETUP;
        }
    }

    public static Optional<Container> getContainer(UpgradeConfig uc, String conName) {
        return uc.getContainer(conName);
    }

    /**
     * The current name of a PDB known by its source name; it changes once the PDB has been
     * plugged under a new name. Names of no PDB are returned unchanged.
     */
    public static String adjustPdbNameFromSource(UpgradeConfig uc, String pdbName, UpgLogger logger) {
        final Stage stage = getJobStage(uc);
        final String name = uc.getPdbList().stream()
                .filter(c -> c.getName().equalsIgnoreCase(pdbName))
                .findFirst()
                .map(uc.getPdbNameFunction(stage))
                .orElse(pdbName);
        if (!name.equals(pdbName)) {
            logger.info(lang.entxt("CONTAINER_NAME") + "[" + pdbName + "] -> [" + name + "]");
        }
        return name;
    }

    /**
     * Names of the PDBs that were plugged into a target CDB with standbys (created with
     * standbys=none), for which the standbys still need the data files.
     */
    public static List<String> getStandbyNonePdbList(UpgradeConfig uc) {
        if (!uc.isTargetOnDG()) {
            return new ArrayList<>();
        }
        return uc.getPdbOptionMap().entrySet().stream()
                .filter(e -> e.getKey().isPluggedIn())
                .map(e -> e.getValue().getTargetName())
                .collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ database lookups

    /**
     * First line of the query's answer in the container.
     *
     * @throws UpgException when the query fails or gives no answer
     */
    private static String queryValue(UpgLogger logger, ExecuteSql sql, String conName, String query) throws UpgException {
        final String value;
        try {
            value = sql.simpleQuery(conName, query);
        } catch (SQLException e) {
            throw new UpgException(e.getMessage(), e);
        }
        if (value == null) {
            throw new UpgException(lang.entxt("EMPTY_RESULT") + " " + query);
        }
        logger.debug(query + " [" + conName + "] " + value);
        return value;
    }

    /**
     * Container id of the container; 0 for a non-CDB.
     */
    public static String getConID(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql, String conName) throws UpgException {
        if (!uc.isCdb()) {
            return "0";
        }
        return queryValue(logger, sql, conName, "SELECT SYS_CONTEXT('USERENV', 'CON_ID') FROM SYS.DUAL;");
    }

    /**
     * Version of the time zone file the container uses.
     */
    public static String getTimeZone(UpgLogger logger, ExecuteSql sql, String conName) throws UpgException {
        return queryValue(logger, sql, conName, "SELECT VERSION FROM SYS.V$TIMEZONE_FILE;");
    }

    /**
     * ARCHIVELOG or NOARCHIVELOG.
     */
    public static String getDBLogMode(UpgLogger logger, ExecuteSql sql) throws UpgException {
        return queryValue(logger, sql, null, "SELECT LOG_MODE FROM SYS.V$DATABASE;");
    }

    /**
     * "TRUE" when the container is open read only, "FALSE" otherwise.
     */
    public static String getDB_is_readonly(UpgLogger logger, ExecuteSql sql, String conName) throws UpgException {
        final String openMode = queryValue(logger, sql, conName, "SELECT OPEN_MODE FROM SYS.V$DATABASE;");
        return String.valueOf(DBOpenMode.getOpenMode(openMode).isReadOnly()).toUpperCase();
    }

    /**
     * "EE" or "SE" from the banner of the database, else {@link Constants#C_UNKNOWN_STRING}.
     */
    public static String getDB_edition(UpgLogger logger, ExecuteSql sql) throws UpgException {
        if (!queryValue(logger, sql, null, Constants.EE_QUERY).equals("0")) {
            return "EE";
        }
        if (!queryValue(logger, sql, null, Constants.SE_QUERY).equals("0")) {
            return "SE";
        }
        return Constants.C_UNKNOWN_STRING;
    }

    /**
     * Usable space, in MB, of the ASM disk group holding the path (e.g. +DATA/db/arch).
     *
     * @throws IOException when the path is not in ASM or the disk group cannot be queried
     */
    public static long getASMUsableSpace(String dbName, String path, ExecuteSql sql, UpgLogger logger) throws IOException {
        if (!path.startsWith("+")) {
            throw new IOException(path + " is not an ASM location of " + dbName);
        }
        final int end = path.indexOf('/');
        final String diskGroup = (end == -1 ? path.substring(1) : path.substring(1, end)).toUpperCase();
        final String value;
        try {
            value = sql.simpleQuery(String.format(
                    "SELECT USABLE_FILE_MB FROM SYS.V$ASM_DISKGROUP WHERE NAME = '%s';", diskGroup));
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (value == null) {
            throw new IOException("no ASM disk group " + diskGroup + " for " + dbName);
        }
        logger.info(dbName + " " + path + " usable MB " + value);
        return Long.parseLong(value.trim());
    }

    /**
     * Usable space, in bytes, where the path is: the file system holding it, or its ASM disk
     * group for a path starting with "+".
     */
    public static long getUsableSpace(String dbName, String path, ExecuteSql sql, UpgLogger logger) throws IOException {
        if (path.startsWith("+")) {
            return getASMUsableSpace(dbName, path, sql, logger) * Constants.c_mb;
        }
        final long usable = Files.getFileStore(Paths.get(path)).getUsableSpace();
        logger.info(dbName + " " + path + " usable bytes " + usable);
        return usable;
    }

    /**
     * Space limit and space used of the recovery area, as "limit#used".
     */
    public static String getFlashbackSpaceInfo(UpgradeConfig uc, UpgLogger logger, ExecutionEnv.SelectDB selectDB)
            throws SQLException, UpgException {
        final ExecuteSql sql = ExecuteSql.execFromSelectDB(logger, uc, selectDB);
        final String info = sql.simpleQuery("SELECT SPACE_LIMIT || '#' || SPACE_USED FROM SYS.V$RECOVERY_FILE_DEST;");
        if (info == null) {
            throw new UpgException(lang.entxt("EMPTY_RESULT") + " V$RECOVERY_FILE_DEST");
        }
        return info;
    }
}
