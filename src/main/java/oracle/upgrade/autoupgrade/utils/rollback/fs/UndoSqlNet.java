/*
 * Reverses the changes an upgrade made to a network configuration file, sqlnet.ora by default, on
 * every cluster node. runStep first runs processDeltas, which restores modified lines and strips
 * the instance's marked block, and then processRemovals, which deletes files the upgrade created.
 * Both read the job context: a key built from rollBackFile and the SID holds the file path,
 * FILE_DELTA keys describe changed lines, and REMOVE_FILE keys name files to delete. Subclasses
 * reuse the whole flow by overwriting rollBackFile after calling this constructor.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.PostUtils;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.ClusterwareUtils;

public class UndoSqlNet extends BackBone implements RestoreStep {

    protected final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    protected final UpgLogger logger;
    /**
     * Selects which file kind's context entries are matched; every key and pattern in this class
     * is built from its name.
     */
    protected RollBackList rollBackFile;
    public UndoSqlNet(UpgradeConfig uc, UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        rollBackFile = RollBackList.SQLNET;
    }

    @Override
    public void runStep() {
        logger.info(lang.entxt("START"));
        processDeltas();
        processRemovals();
        logger.info(lang.entxt("END"));
    }

    private void processDeltas() {
        logger.info(lang.entxt("START"));
        String contextKey = rollBackFile.createPrefix(uc.getSID());
        Optional<String> sqlNetOpc = getJobContext(contextKey);
        if (!sqlNetOpc.isPresent()) // if sqlnet.ora does not exist.
        {
            logger.info(lang.entxt("PR_M16", contextKey));
            return;
        }
        // The same path is used for every node, local or remote.
        String sqlnetPath = sqlNetOpc.get();
        logger.info(lang.entxt("PR_M14", sqlnetPath));
        for (Instance instance : uc.getRACInfo().getNodes()) {
            logger.info(lang.entxt("PR_M15", instance.getInstanceName()));
            if (instance.isLocalNode(uc.getSID())) {
                undoLocalChanges(sqlnetPath);
            } else {
                undoRemoteChanges(instance, sqlnetPath);
            }
        }
        logger.info(lang.entxt("END"));
    }

    private void processRemovals() {
        logger.info(lang.entxt("START"));
        Map<String, String> context = getFullContext();
        for (Instance instance : uc.getRACInfo().getNodes()) {
            // The pattern must match the whole key. For example, REMOVE_FILE_db1_x_SQLNET matches
            // for instance db1 when rollBackFile is SQLNET, while the same key with a trailing
            // suffix does not.
            Pattern removePattern = Pattern.compile(RollBackList.REMOVE_FILE.name() + "_" + instance.getInstanceName() + "_.*" + rollBackFile.name());
            for (Map.Entry<String, String> entry : context.entrySet()) {
                Matcher matcher = removePattern.matcher(entry.getKey());
                if (!matcher.matches()) {
                    continue;
                }
                try {
                    logger.info(lang.entxt("PR_M10", entry.getValue(), getJob().getJobId(), instance.getHostName()));
                    if (instance.isLocalNode(uc.getSID())) {
                        Files.deleteIfExists(Paths.get(entry.getValue()));
                    } else {
                        ClusterwareUtils.remoteDelete(entry.getValue(), instance.getHostName(), logger);
                    }
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                    logger.warn(lang.entxt("PR_M11", entry.getValue(), getJob().getJobId(), instance.getHostName()), e);
                }
            }
        }
        logger.info(lang.entxt("END"));
    }

    private void undoLocalChanges(String sqlnet) {
        // Locking on UndoSqlNet.class serializes these file edits across all instances of this
        // class and its subclasses in the JVM. The lock is reentrant, so processLocalResourceFile
        // can take it again.
        synchronized (UndoSqlNet.class) {
            logger.info(lang.entxt("START"));
            processLocalResourceFile(sqlnet, uc.getSID(), uc.getUpgradeNode(), PostUtils.getStartMark(uc.getSID()).trim(), PostUtils.getEndMark(uc.getSID()).trim());
            logger.info(lang.entxt("END"));
        }
    }

    private void undoRemoteChanges(Instance instance, String sqlnet) {
        synchronized (UndoSqlNet.class) {
            logger.info(lang.entxt("START"));
            try {
                // A missing remote file leaves nothing to undo on that node.
                boolean remoteFileExists = ClusterwareUtils.fileExists(sqlnet, instance.getHostName(), logger);
                if (!remoteFileExists) {
                    return;
                }
                logger.info(lang.entxt("PR_M14", sqlnet));
                // The remote file is pulled into a uniquely named local file, edited with that
                // node's instance name and marks, and pushed back to the same remote path.
                String localPath = uc.path(Directories.TEMP_DIR.name()) + Utilities.genUUID() + NetworkFile.SQLNET.val();
                ClusterwareUtils.copyFrom(sqlnet, localPath, instance.getHostName(), logger);
                processLocalResourceFile(localPath, instance.getInstanceName(), instance.getHostName(), PostUtils.getStartMark(instance.getInstanceName()).trim(), PostUtils.getEndMark(instance.getInstanceName()).trim());
                ClusterwareUtils.copyTo(localPath, sqlnet, instance.getHostName(), logger);
            } catch (IOException e) {
                logger.warn(e.getMessage(), e);
            }
            logger.info(lang.entxt("END"));
        }
    }

    /**
     * Edits targetFile in place. It finds the first line starting with startM and the first later
     * line starting with endM. It then rewrites the lines named by FILE_DELTA entries for
     * nodeName, removes the marked block including both marks, and writes the file back. It
     * returns without changes when the file is missing, unreadable, or either mark is not found.
     */
    protected void processLocalResourceFile(String targetFile, String instanceName, String nodeName, String startM, String endM) {
        synchronized (UndoSqlNet.class) {
            logger.info(lang.entxt("START"));
            if (!Files.exists(Paths.get(targetFile))) {
                return;
            }
            List<String> content;
            try {
                content = new ArrayList<>(Files.readAllLines(Paths.get(targetFile)));
            } catch (IOException e) {
                logger.warn(e.getMessage(), e);
                return;
            }
            int startMark = -1;
            int endMark = -1;
            int idx = 0;
            for (String iLine : content) {
                String line = iLine.trim();
                // Only the first start mark is recorded, and the scan stops at the first end mark.
                if (startMark == -1 && line.trim().startsWith(startM)) {
                    startMark = idx;
                } else if (line.startsWith(endM)) {
                    endMark = idx;
                    break;
                }
                idx = idx + 1;
            }
            if (startMark == -1 || endMark == -1) {
                return;
            }
            Map<String, String> map = getFullContext();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Matches keys shaped FILE_DELTA...<kind>:<node>...; the pattern does not depend
                // on the entry, so it is the same on every pass.
                Pattern pattern = Pattern.compile(RollBackList.FILE_DELTA.name() + ".*" + rollBackFile.name() + ":" + nodeName + ".*");
                Matcher matcher = pattern.matcher(entry.getKey());
                if (!matcher.matches()) {
                    continue;
                }
                logger.info(lang.entxt("PR_M12", entry.getKey(), entry.getValue(), instanceName));
                // The stored value is split at its last "=". For example, the value
                // NAMES.DIRECTORY_PATH=(TNSNAMES) gives key NAMES.DIRECTORY_PATH and oldValue
                // "=(TNSNAMES)". newValue is the tail of the context key from its last "=".
                String oldValue = entry.getValue().substring(entry.getValue().lastIndexOf("="));
                String newValue = entry.getKey().substring(entry.getKey().lastIndexOf("="));
                String key = entry.getValue().substring(0, entry.getValue().lastIndexOf("="));
                int dIndex = 0;
                for (String line : content) {
                    // Every line starting with the setting name is replaced. set() keeps the list
                    // size, so it neither disturbs the loop nor shifts startMark and endMark.
                    if (line.startsWith(key)) {
                        content.set(dIndex, entry.getValue().replace(newValue, oldValue));
                    }
                    dIndex = dIndex + 1;
                }
            }
            try {
                logger.info(lang.entxt("PR_M13", targetFile, instanceName));
                // The sublist end is exclusive, so endMark + 1 removes the end-mark line as well.
                content.subList(startMark, endMark + 1).clear();
                Utilities.writeAryToFile(content, targetFile);
            } catch (UpgException e) {
                logger.warn(e.getMessage(), e);
            }
            logger.info(lang.entxt("END"));
        }
    }
}
