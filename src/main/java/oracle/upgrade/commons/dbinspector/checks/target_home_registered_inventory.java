/*
 * Checks, for in-place upgrades only, whether the target Oracle home is listed in the central
 * inventory file. The inventory path comes from the oraInst.loc file on Unix or from a registry
 * read through PowerShell on Windows. Clusterware databases then grep that file on each node over
 * ssh, while others read it locally. Hosts where the home is missing or marked removed are
 * collected in hostnames, and that list becomes the result.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Check that target home is registered on inventory.
 */
@CheckInfo(contact = "dev_a", fixable = false, lastModified = "02/22/21")
public class target_home_registered_inventory extends Check {

    @SuppressWarnings("WeakerAccess")
    public target_home_registered_inventory(final ChecksEngine engine) {

        super(engine);
        // Runs once per database, not per PDB, with ERROR severity and no fixup.
        this.PDBCompatible = false;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.ERROR;
    }

    /**
     * Path for Inventory.xml file @ContentsXML/inventory.xml.
     */
    private final String inventoryXml = Constants.FILE_SEP + "ContentsXML" + Constants.FILE_SEP + "inventory.xml";
    /**
     * Filled by targetOnInventory with each host where the home is not registered; it is never
     * cleared within this class.
     */
    final List<String> hostnames = new ArrayList<>();

    /**
     * Location of the file that points to the inventory on each platform family; getLocation reads
     * only the two POSIX entries.
     */
    private enum OS {
        POSIX("/etc/oraInst.loc"), OTHER_POSIX("/var/opt/oracle/oraInst.loc"), WINDOWS("HKEY_LOCAL_MACHINE/Software/Oracle/inst.loc");

        final String path;

        OS(String path) {
            this.path = path;
        }
    }

    @Override
    public Action checkCode(String oh, String conName) throws UpgException {
        String targetHome = uc.getTargetHome();

        // Only in-place upgrades go on to the inventory lookup.
        if (!uc.getWorkOption().isInPlaceUpgrade()) {
            return Action.newJavaResult("SUCCESS");
        }

        //Check if it is a valid directory first.
        if (!targetHome.equals("N/A") && Files.exists(Paths.get(targetHome))) {
            // Both the ssh and the PowerShell commands run with an environment holding only the
            // target home.
            ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(targetHome);

            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
            logger.info(lang.entxt("START"));
            logger.info(lang.entxt("PAOIR_M4", uc.getSID(), targetHome));
            // Left empty unless the database is a clusterware resource, which chooses the local
            // branch in targetOnInventory.
            Optional<List<Instance>> nodes = Optional.empty();

            if (uc.getRACInfo().isClusterwareResource()) {
                nodes = Optional.of(uc.getRACInfo().getNodes());
            }

            // A true result means the home is missing somewhere, so the host list is returned;
            // false means the check passes.
            if (targetOnInventory(uc, executeProcess, nodes)) {
                logger.info(lang.txt("PAOIR_M8", uc.getDbName()));
                logger.info(lang.entxt("PAOIR_M8", uc.getDbName()));
                return Action.newJavaResult(hostnames.toString());
            } else {
                logger.info(lang.entxt("PAOIR_M8", uc.getSID()));
                logger.info(lang.entxt("END"));
                return Action.newJavaResult("SUCCESS");
            }
        }
        return Action.newJavaResult("SUCCESS");
    }

    /**
     * Returns true when the target home is missing from, or marked removed in, the inventory on
     * any node (or locally), recording each such host in hostnames. Throws UpgException if the
     * local inventory file cannot be read.
     */
    private boolean targetOnInventory(final UpgradeConfig uc, final ExecuteProcess executeProcess, final Optional<List<Instance>> nodes) throws UpgException {

        String sshCommand = "/usr/bin/ssh";

        String oraInst;

        //Get inventory xml location
        if (Constants.IS_WINDOWS) {
            // The PowerShell command reads the inventory location from the registry; the
            // inventory.xml suffix is then appended to what it prints.
            final List<String> commands = Arrays.asList("C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell",
                    "\"&{(New-Object", "-ComObject", "WScript.Shell).RegRead(\\\"HKEY_LOCAL_MACHINE\\Software\\Oracle\\inst_loc\\\")" + "}\"");

            oraInst = getInventoryXmlInformation(commands, executeProcess, logger) + inventoryXml;
        } else {
            // Unix platforms take the location from oraInst.loc, which may throw
            // ConfigurationError.
            oraInst = getLocation();
        }

        //Iterate cluster nodes, in case we have the resource.
        if (nodes.isPresent()) {
            // Collects one marker per node: N/A where the home is missing, Y where it is found.
            final List<String> data = new ArrayList<>();

            nodes.get().iterator().forEachRemaining(c -> {

                String invInformation;
                // Runs grep for the target home on each node's inventory file over ssh; a failure
                // or empty output comes back as an empty string.
                invInformation = getInventoryXmlInformation(
                        Arrays.asList(sshCommand, c.getHostName(), "grep", uc.getTargetHome(), oraInst),
                        executeProcess,
                        logger);

                logger.info(lang.txt("OH_INVENTORY_INFO", invInformation, c.getHostName()));
                logger.info(lang.entxt("OH_INVENTORY_INFO", invInformation, c.getHostName()));

                // Output shorter than three characters counts as no match, and an entry flagged
                // REMOVED="T" counts as absent.
                if (invInformation.length() < 3 || invInformation.contains("REMOVED=\"T\"")) {
                    logger.info(lang.txt("OH_INVENTORY_INFO_NOT_FOUND", c.getHostName()));
                    logger.info(lang.entxt("OH_INVENTORY_INFO_NOT_FOUND", c.getHostName()));
                    data.add("N/A");
                    hostnames.add(c.getHostName());
                } else {
                    data.add("Y");
                }
            });
            // True if at least one node lacks the home.
            return data.stream().anyMatch(l -> l.contains("N/A"));
        } else {
            //CASE FOR LOCAL  CASE - NON RAC

            if (!uc.getTargetHome().equalsIgnoreCase("N/A") && !uc.getTargetHome().equalsIgnoreCase(uc.getSourceHome())) {
                // The local check is skipped when the target home is N/A or equals the source
                // home, which returns false.
                try (final Stream<String> stream = Files.lines(Paths.get(oraInst))) {

                    logger.info(lang.entxt("CHECKING_OH_INVENTORY"));
                    // Joins, without separators, every inventory line that mentions the target
                    // home.
                    final String filter = stream.filter(l -> l.contains(uc.getTargetHome())).collect(Collectors.joining());
                    logger.info(lang.txt("OH_INVENTORY_ICONTENT", filter));
                    logger.info(lang.entxt("OH_INVENTORY_ICONTENT", filter));
                    // True when nothing useful matched or the match mentions REMOVED, meaning the
                    // home is not registered here.
                    boolean isPresent = filter.trim().length() < 3 || filter.contains("REMOVED");
                    if (isPresent) {
                        logger.info(lang.txt("OH_INVENTORY_INFO_NOT_FOUND", "localhost"));
                        hostnames.add("localhost");
                        return true;

                    }
                } catch (IOException e) {
                    logger.error(lang.txt("CONF_OH_INVENTORY_ERROR", oraInst), e);
                    throw new UpgException(lang.txt("CONF_OH_INVENTORY_ERROR", oraInst));
                }
            } else {
                // Reaching this branch means no distinct target home to look up, so the check
                // reports nothing missing.
                logger.info(lang.entxt("OH_INVENTORY_INFO_NOT_FOUND", "localhost"));
                return false;
            }
        }
        // Reached when the local inventory lists the home without a removal mark.
        return false;
    }

    /**
     * @param commands       commands to execute
     * @param executeProcess execute process object.
     * @param logger         logger for the run
     * @return inventory information
     */
    private String getInventoryXmlInformation(List<String> commands, ExecuteProcess executeProcess, UpgLogger logger) {
        // Runs the command and returns its trimmed output, or an empty string when it fails or
        // prints nothing; exceptions are logged and rethrown.
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("RUNNING_CMD", commands));
        try {
            // Uses no input and no working directory.
            ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(commands, null, null, false);
            if (!pResult.wasSuccessful() || pResult.hadNoOutput()) {
                logger.error(lang.entxt("ERROR_OH_INVENTORY", commands, pResult.getErrorCode()));
                return "";
            }
            logger.info(lang.txt("OUTPUT_COMMAND", pResult.getRawOutput()));
            logger.info(lang.entxt("END"));
            // Trimmed so the callers' length test only sees real content.
            return pResult.getRawOutput().trim();
        } catch (Exception ioe) {
            logger.error(lang.entxt("ERROR_OH_INVENTORY", commands, ioe.getCause()), ioe);
            logger.error(lang.txt("ERROR_OH_INVENTORY", commands, ioe.getCause()), ioe);
            // Rethrows after logging, so one failing node stops the whole node loop.
            throw ioe;
        }
    }

    /**
     * @return path for inventory.
     */
    private String getLocation() {
        // Linux and AIX use the POSIX path, and Solaris and HP-UX use the other POSIX path.
        final StringBuilder path = new StringBuilder();
        if (Constants.IS_LINUX || Constants.IS_AIX) {
            path.append(OS.POSIX.path);
        }
        if (Constants.IS_SOLARIS || Constants.IS_HPUX) {
            path.append(OS.OTHER_POSIX.path);
        }

        // Any other platform cannot be resolved and raises ConfigurationError.
        if (path.toString().length() == 0) {
            throw new ConfigurationError(lang.entxt("OH_INVENTORY_PATH_NOT_FOUND"));
        }

        try (final Stream<String> stream = Files.lines(Paths.get(path.toString()))) {
            // Takes the text after the first '=' in the inventory_loc line and appends the
            // inventory.xml suffix. For example, inventory_loc=/u01/oraInventory becomes
            // /u01/oraInventory/ContentsXML/inventory.xml on a '/' separator.
            return stream.filter(l -> l.contains("inventory_loc=")).collect(Collectors.joining()).split("=")[1] + inventoryXml;
        } catch (IOException e) {
            throw new ConfigurationError(lang.entxt("COULD_NOT_OPEN_INVENTORY"));
        }
    }
}
