/*
 * Verifies that the target Oracle home's libknlopt.a archive contains the kcsm.o member, for an
 * in-place upgrade of a clusterware-managed database on a non-Windows host. checkCode loops over
 * the configured nodes, calls runArCommand to list the archive with ar, and collects the host
 * names whose listing lacks that member. commandString picks the ar arguments for the platform.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

@CheckInfo(contact = "upgdev_a", fixable = false, lastModified = "02/23/21")
public class israc_switchedon_targethome extends Check {

    public israc_switchedon_targethome(ChecksEngine engine) {
        super(engine);

        PDBCompatible = false;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // Any other case (out-of-place upgrade, Windows, or no clusterware resource) returns
        // SUCCESS without running ar. runArCommand takes no node argument, so each node's
        // iteration repeats the same listing of the target home's archive. An empty string from a
        // failed run lacks kcsm.o and so flags that node.
        if (uc.getWorkOption().isInPlaceUpgrade()
                && !Constants.IS_WINDOWS
                && engine.getUpgradeConfig().getRACInfo().isClusterwareResource()) {
            List<String> hostnames = new ArrayList<>();
            engine.getUpgradeConfig().getRACInfo().getNodes()
                    .iterator().forEachRemaining(c -> {
                        String isRACSwitcherOn = runArCommand(logger);
                        boolean enabled = true;
                        if (!isRACSwitcherOn.contains("kcsm.o")) {
                            hostnames.add(c.getHostName());
                            enabled = false;
                        }
                        logger.info(lang.txt("RAC_ENABLED", c.getHostName(), enabled));
                        logger.info(lang.entxt("RAC_ENABLED", c.getHostName(), enabled));

                    });

            // Failing nodes are reported as the list's toString, e.g. "[node1, node2]"; otherwise
            // the result is SUCCESS.
            if (hostnames.size() > 0) {
                return Action.newJavaResult(hostnames.toString());
            }
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult("SUCCESS");
    }

    private String runArCommand(UpgLogger logger) {
        String targetHome = uc.getTargetHome();
        // && binds tighter than ||, so ar runs when the target home is set (not "N/A") and exists
        // on disk, or whenever the deploy mode is DEPLOY regardless of the path. A failed run,
        // empty output and the skipped case all return an empty string; real output is trimmed
        // before the caller searches it.
        if (!targetHome.equals("N/A") && Files.exists(Paths.get(targetHome))
                || Settings.getInstance().getDepMode() == DeployMode.DEPLOY) {
            ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(uc.getTargetHome());
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
            List<String> commands = commandString();
            logger.info(lang.entxt("START"));
            logger.info(lang.entxt("RUNNING_CMD", commands));
            ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(commands, null, null, false);
            if (pResult.wasSuccessful() && !pResult.hadNoOutput()) {
                logger.debug(lang.txt("OUTPUT_COMMAND", pResult.getRawOutput()));
                logger.info(lang.entxt("END"));
                return pResult.getRawOutput().trim();
            } else {
                logger.error(lang.txt("ERROR_RAC_ENABLED", commands, pResult.getErrorCode()));
                logger.error(lang.entxt("ERROR_RAC_ENABLED", commands, pResult.getErrorCode()));
                return "";
            }
        }
        return "";
    }

    /**
     * ar -t lists the archive's member names; on AIX -X32_64 is added so ar accepts both 32- and
     * 64-bit objects.
     */
    private List<String> commandString() {
        if (Constants.IS_AIX) {
            return Arrays.asList("/usr/bin/ar", "-X32_64", "-t", uc.getTargetHome() + "/rdbms/lib/libknlopt.a");
        }
        return Arrays.asList("/usr/bin/ar", "-t", uc.getTargetHome() + "/rdbms/lib/libknlopt.a");
    }

}
