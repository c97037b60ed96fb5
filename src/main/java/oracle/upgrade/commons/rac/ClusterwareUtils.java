/*
 * Checks cluster nodes and works on their files by running ksh locally and reaching other nodes
 * through ssh and scp in batch mode. Each remote helper builds one shell command string and hands
 * it to execute. execute starts the process with stderr merged into stdout, collects all output on
 * a reader thread and returns it as text. Because execute only logs the exit code, a remote step's
 * success is judged by a marker word echoed after the command with &&. Shared-filesystem checks
 * write an empty witness file locally, ask every other node whether the same path exists, then
 * delete it.
 */
package oracle.upgrade.commons.rac;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.pojos.DBType;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

public class ClusterwareUtils {

    /**
     * Commands run as "ksh -c <string>", so the string is parsed by a shell, which is why paths
     * and host names are quoted.
     */
    private static final String shell = "ksh";

    /**
     * BatchMode=yes makes ssh and scp fail instead of prompting for a password, so a node without
     * key setup returns error text rather than waiting for input.
     */
    private static final String options =  "-oBatchMode=yes";

    /**
     * Only static helpers; no instances are created.
     */
    private ClusterwareUtils() {}

    /**
     * Check if a given folder is located in a SharedFileSystem
     * @param instances List of instances
     * @param oracleSid currentSid
     * @param path current base
     * @param logger logger
     * @return True if the path is shared across all the nodes, otherwise false
     * @throws IOException
     */
    public static synchronized boolean checkSharedFs(List<Instance> instances, String oracleSid,
            String path, UpgLogger logger) throws IOException {
        // Both overloads are static synchronized on the class, so two shared-filesystem checks
        // never overlap in this JVM, and both use the same witness file name.
        Language lang = Language.getInstance();
        Path testFile = Paths.get(path, "au.witness");
        int nodes = 0;
        logger.info(lang.entxt("CLU_M4", testFile.toString()));
        try {
            // Writing an empty array creates the witness or truncates an existing file of that
            // name to zero bytes.
            Files.write(testFile, new byte[0]);
            for (Instance instance : instances) {
                // The local node is counted without ssh, since the witness was just written here.
                if (instance.isLocalNode(oracleSid)) {
                    nodes++;
                    continue;
                }
                if (fileExists(testFile.toString(),instance.getHostName(),logger)) {
                    nodes++;
                    continue;
                }
                // The first node that cannot see the witness ends the check with false; the
                // finally block still deletes the witness, but CLU_M5 is not logged.
                return false;
            }
        }finally {
            Files.deleteIfExists(testFile);
        }
        logger.info(lang.entxt("CLU_M5", testFile.toString(), nodes, instances.size()));
        // Example: three instances, the local one counted and two remote nodes see the file, gives
        // 3 == 3, true. An empty list gives 0 == 0, also true.
        return nodes == instances.size();
    }

    /**
     * Check if the folder of the test file is shared across all nodes
     * @param uc UpgradeConfig
     * @param logger logger
     * @param testFile testFile
     * @return True of the folder exists on all nodes, otherwise false
     * @throws IOException
     */
    private static synchronized boolean checkSharedFs(UpgradeConfig uc, UpgLogger logger,
            Path testFile) throws IOException {
        Language lang = Language.getInstance();
        int nodes = 0;
        logger.info(lang.entxt("CLU_M4", testFile.toString()));
        try {
            Files.write(testFile, new byte[0]);
            // Same steps as the public overload, but nodes come from the RAC info and the local
            // node is matched by the configured SID; no summary is logged.
            for (Instance instance : uc.getRACInfo().getNodes()) {
                if (instance.isLocalNode(uc.getSID())) {
                    nodes++;
                    continue;
                }
                if (fileExists(testFile.toString(),instance.getHostName(),logger)) {
                    nodes++;
                    continue;
                }
                return false;
            }
        } finally {
            Files.deleteIfExists(testFile);
        }
        return nodes == uc.getRACInfo().getNodes().size();
    }

    /**
     * Check if the source orabase is shared across all nodes
     * @param uc UpgradeConfig
     * @param logger logger
     * @return True of the folder exists on all nodes
     * @throws IOException
     */
    public static boolean isSourceOrabaseConfigSharedFileSystem(UpgradeConfig uc, UpgLogger logger) throws IOException {
        // The witness is placed inside the configured source Oracle base, so the result describes
        // that folder.
        Path testFile = Paths.get(uc.getSourceOracleBaseConfig(), "au.witness");
        return checkSharedFs(uc, logger, testFile);
    }

    /**
     * Check if the target orabase is shared across all nodes
     * @param uc UpgradeConfig
     * @param logger logger
     * @return True of the folder exists on all nodes
     * @throws IOException
     */
    public static boolean isTargetOrabaseConfigSharedFileSystem(UpgradeConfig uc, UpgLogger logger) throws IOException {
        Path testFile = Paths.get(uc.getTargetOracleBaseConfig(), "au.witness");
        return checkSharedFs(uc, logger, testFile);
    }

    /**
     * Get PDBs open in one instance but not in all of them
     * @param uc UpgradeConfig
     * @param logger UpgLogger
     * @param stage current stage, selects source or target database
     * @return container names
     */
    public static List<String> getContainersNotOpenInAllNodes(UpgradeConfig uc, UpgLogger logger, Stage stage) {
        Language lang = Language.getInstance();
        logger.info(lang.entxt("START"));
        // Only a non-standalone CDB is queried; anything else falls through to the
        // IllegalArgumentException below.
        if (uc.getRACInfo().getDbType() != DBType.STANDALONE && uc.isCdb()) {
            // For each PDB, counts the instances where it is open read write or read only and
            // returns it if that count differs from the instance count. Example: 3 instances, PDB
            // open on 2 gives 2 != 3, so it is returned. A PDB closed everywhere has no rows and
            // is not returned.
            String query = "SELECT NAME FROM (\n" +
                    "SELECT COUNT(1),NAME\n" +
                    "FROM GV$PDBS\n" +
                    "WHERE UPPER(OPEN_MODE)=UPPER('READ WRITE') OR UPPER(OPEN_MODE)=UPPER('READ ONLY')\n" +
                    "GROUP BY NAME\n" +
                    "HAVING COUNT(1) != (SELECT COUNT(1) FROM GV$INSTANCE));";
            ExecuteSql sql = null;
            // Pre stages query the source database; every other stage queries the target.
            if(stage.isPre()) {
                sql = ExecuteSql.execFromSource(logger,uc);
            }
            else {
                sql = ExecuteSql.execFromTarget(logger,uc);
            }
            try {
                return sql.quickSQL(query);
            }catch (SQLException e) {
                // The SQLException becomes unchecked, carrying only its message.
                throw new IllegalStateException(e.getMessage());
            }
        }
        throw new IllegalArgumentException("No Containers");
    }

    /*
     * SCP
     * */
    public static void copyFrom(String remotePath,String localPath,String hostname,UpgLogger logger) throws IOException{
        // The whole user@host:path spec is single-quoted so the local shell passes it to scp as
        // one word.
        scp(quote(Constants.USERNAME+"@"+hostname+":"+remotePath),quote(localPath),logger);
    }

    public static void copyTo(String localPath,String remotePath,String hostname,UpgLogger logger)throws IOException{
        scp(quote(localPath),quote(Constants.USERNAME+"@"+hostname+":"+remotePath),logger);
    }

    /*
     * Runs scp and fails with its output unless the copy succeeded
     * */
    private static void scp(String source,String target,UpgLogger logger) throws IOException{
        String safeWord = "copied";
        // The marker is echoed only when scp exits with status 0; since stderr is merged, any scp
        // messages come before it.
        String output = execute(logger,Arrays.asList(shell,"-c","scp "+options+" "+source+" "+target+" && echo \""+safeWord+"\"")).trim();
        // endsWith lets warning text before the marker still count as success; otherwise the whole
        // output becomes the exception message.
        if (!output.endsWith(safeWord)) {
            throw new IOException(output);
        }
    }

    /*
     * Helper to perform remote commands
     * */

    public static String remoteLocalCopy(String remoteLocalSource, String remoteLocalTarget, String hostname, UpgLogger logger)
            throws IOException {
        // cp runs on the remote host. Paths go through remoteArg because ssh joins its arguments
        // and the remote shell parses them a second time.
        return execute(logger, Arrays.asList(shell,"-c",String.format("ssh %s %s cp %s %s",options,quote(hostname),
                remoteArg(remoteLocalSource),remoteArg(remoteLocalTarget)))).trim();
    }

    public static String remoteDelete(String remoteLocalTarget, String hostname, UpgLogger logger)
            throws IOException {
        // rm -rf deletes recursively and does not fail on a missing path; any output, including
        // errors, is returned trimmed.
        return execute(logger, Arrays.asList(shell,"-c",String.format("ssh %s %s rm -rf %s",options,quote(hostname),
                remoteArg(remoteLocalTarget)))).trim();
    }

    public static String readFile(String remotePath,String hostname,UpgLogger logger) throws IOException{
        // Output is not trimmed, so the content keeps its line breaks; with stderr merged, an ssh
        // or cat error appears in the returned text.
        return execute(logger,Arrays.asList(shell,"-c","ssh "+options+" "+quote(hostname)+" cat "+remoteArg(remotePath)));
    }

    public static String getTempLocation(String hostname,UpgLogger logger) throws IOException{
        // The quoted command runs on the remote host, where mktemp creates a temporary file. "AU"
        // is appended to its name to make a separate directory path, e.g. /tmp/tmp.x1 becomes
        // /tmp/tmp.x1AU. The boolean from remoteMkDirs is ignored.
        String path = execute(logger,Arrays.asList(shell,"-c","ssh "+options+" "+quote(hostname)+" "+quote("echo $(mktemp)"))).trim()+"AU";
        remoteMkDirs(path,hostname,logger);
        return path;
    }

    public static String flushFileContent(String source,String target,String hostname,UpgLogger logger) throws IOException{
        // The inner quotes protect the two file names and the outer quote sends the whole
        // cat-and-redirect to the remote shell as one word, so the redirect writes on the remote
        // host and overwrites the target.
        return execute(logger, Arrays.asList(shell,"-c",String.format("ssh %s %s %s",
                options, quote(hostname), quote("cat " + quote(source) + " > " + quote(target))))).trim();
    }

    public static boolean fileExists(String remotePath,String hostname,UpgLogger logger) throws IOException{
        String safeWord = "exist";
        // test -f succeeds only for a regular file. The whole trimmed output must equal the
        // marker, ignoring case, so any extra merged text such as an ssh warning makes the result
        // false.
        return  execute(logger,Arrays.asList(shell,"-c",String.format("ssh %s %s test -f %s && echo \"%s\"",
                options, quote(hostname), remoteArg(remotePath),safeWord))).trim().compareToIgnoreCase(safeWord)==0;
    }

    public static long fileSize(String remotePath,String hostname,UpgLogger logger) throws IOException{
        try {
            // %%s is String.format's escape, so stat receives --format="%s", which prints the size
            // in bytes.
            return  Long.parseLong(execute(logger,Arrays.asList(shell,"-c",String.format("ssh %s %s stat " +
                            "--format=\"%%s\" %s",options, quote(hostname), remoteArg(remotePath)))).trim());
        }
        catch(NumberFormatException e){
            // Output that is not a number, such as an error message for a missing file, yields 0,
            // the same as an empty file.
            logger.warn(e.getMessage(),e);
            return 0;
        }
    }

    public static boolean directoryExists(String remotePath,String hostname,UpgLogger logger) throws IOException{
        String safeWord = "exist";
        // Same marker check as fileExists, but test -d requires a directory.
        return  execute(logger,Arrays.asList(shell,"-c",String.format("ssh %s %s test -d %s && echo \"%s\"",
                options, quote(hostname), remoteArg(remotePath),safeWord))).trim().compareToIgnoreCase(safeWord)==0;
    }

    public static boolean remoteFileIsReadable(String remotePath,String hostname,UpgLogger logger)throws IOException{
        String safeWord = "readable";
        return  execute(logger,Arrays.asList(shell,"-c",String.format("ssh %s %s test -r %s && echo \"%s\"",
                options, quote(hostname), remoteArg(remotePath), safeWord))).trim().compareToIgnoreCase(safeWord)==0;
    }

    public static boolean remoteFileIsWriteable(String remotePath,String hostname,UpgLogger logger)throws IOException{
        String safeWord = "writeable";
        return  execute(logger,Arrays.asList(shell,"-c",String.format("ssh %s %s test -w %s && echo \"%s\"",
                options, quote(hostname), remoteArg(remotePath), safeWord))).trim().compareToIgnoreCase(safeWord)==0;
    }

    public static boolean remoteMkDirs(String remotePath,String hostname,UpgLogger logger) throws IOException{
        String safeWord = "created";
        // mkdir -p creates missing parents and succeeds if the directory already exists, so an
        // existing path also returns true.
        return  execute(logger, Arrays.asList(shell,"-c",String.format("ssh %s %s mkdir -p %s " +
                        "&& echo \"%s\"", options, quote(hostname), remoteArg(remotePath),safeWord))).trim()
                .compareToIgnoreCase(safeWord)==0;
    }

    /*
     * Single-quotes a value so that a POSIX shell reads it as one literal word
     * */
    private static String quote(String value) {
        // Each embedded quote closes the quoting, adds a double-quoted quote and reopens it: it's
        // becomes 'it'"'"'s'.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /*
     * Quotes a value for the local shell and for the remote shell started by ssh
     * */
    private static String remoteArg(String value) {
        // Example: a b becomes ''"'"'a b'"'"''. The local shell reduces it to 'a b', and the
        // remote shell reduces that to a b.
        return quote(quote(value));
    }


    private static String execute(UpgLogger logger,List<String> command)throws IOException{
        Language lang = Language.getInstance();
        // Windows is rejected before any process is started.
        if(Constants.IS_WINDOWS){
            throw new IllegalStateException(lang.entxt("CLU_M3"));
        }
        logger.info(lang.entxt("START"));

        logger.info(lang.entxt("CLU_M2",command.toString()));

        ProcessBuilder pb = new ProcessBuilder(command);
        StringBuilder sb = new StringBuilder();
        // With stderr merged, one reader thread drains everything and error messages reach the
        // caller's text.
        pb.redirectErrorStream(true);
        try {
            final Process process = pb.start();
            // The output is drained on its own thread while waitFor blocks, so a full pipe buffer
            // cannot stall the child process.
            Thread reader = new Thread(() -> {
                try (InputStream stdout = process.getInputStream();
                     BufferedReader br = new BufferedReader(new InputStreamReader(stdout))) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append(System.lineSeparator());
                    }
                    logger.info(sb.toString());
                }
                catch (IOException io){ logger.error(io.getMessage(),io);}
            });
            reader.start();
            int exitCode;
            try {
                exitCode = process.waitFor();
                // wait until the whole output has been collected
                reader.join();
            } catch (InterruptedException e) {
                // An interrupted wait kills the child before the exception reaches the outer
                // handler.
                process.destroy();
                throw e;
            }
            logger.info(lang.entxt("CLU_M1",exitCode));
        }catch (InterruptedException e){
            logger.error(e.getMessage(),e);
            // The interrupt flag is restored, and the exception becomes an InterruptedIOException
            // so callers only handle IOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        }
        // sb is read only after join, so every line the reader appended is visible and complete.
        return sb.toString();
    }
}
