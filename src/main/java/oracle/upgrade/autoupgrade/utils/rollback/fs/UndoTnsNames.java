/*
 * Extends the sqlnet undo flow to tnsnames.ora. runStep first runs the inherited delta and removal
 * passes for the TNSNAMES kind, then visits each node. For the local node it deletes files
 * recorded under REMOVE_FILE keys and restores lines recorded under FILE_DELTA keys. It then
 * writes the file and strips the IFile marked block through the inherited
 * processLocalResourceFile.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.postupgrade.PostUtils;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class UndoTnsNames extends UndoSqlNet {

    /**
     * The parent's uc is private, so this class keeps its own reference; logger holds the same
     * object as the parent's protected field.
     */
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public UndoTnsNames(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(uc, logger, jobId);
        rollBackFile = RollBackList.TNSNAMES;
        this.logger = logger;
        this.uc = uc;
    }

    @Override
    public void runStep() {
        logger.info(lang.entxt("START"));
        super.runStep();
        for (Instance instance : uc.getRACInfo().getNodes()) {
            if (instance.isLocalNode(uc.getSID())) {
                IFileWorkLocalNode(instance);
            } else {
                IFileWorkRemoteNode(instance);
            }
        }
        logger.info(lang.entxt("END"));
    }

    private void IFileWorkLocalNode(Instance instance) {
        synchronized (UndoTnsNames.class) {
            logger.info(lang.entxt("START"));
            Map<String, String> context = getFullContext();
            // Uses the same removal rule as the parent's processRemovals. Files the parent already
            // deleted are passed over quietly, because deleteIfExists returns false instead of
            // throwing.
            Pattern removePattern = Pattern.compile(RollBackList.REMOVE_FILE.name() + "_" + instance.getInstanceName() + "_.*" + RollBackList.TNSNAMES.name());
            for (Map.Entry<String, String> entry : context.entrySet()) {
                Matcher matcher = removePattern.matcher(entry.getKey());
                if (!matcher.matches()) {
                    continue;
                }
                try {
                    logger.info(lang.entxt("PR_M10", entry.getValue(), getJob().getJobId(), instance.getHostName()));
                    Files.deleteIfExists(Paths.get(entry.getValue()));
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                    logger.warn(lang.entxt("PR_M11", entry.getValue(), getJob().getJobId(), instance.getHostName()), e);
                }
            }
            // This key uses both the instance and host names, unlike the SID-only key the parent
            // uses for the file path.
            String tnsKey = RollBackList.TNSNAMES.createPrefix(instance.getInstanceName(), instance.getHostName());
            Optional<String> opcTnsNamesFile = getJobContext(tnsKey);
            if (!opcTnsNamesFile.isPresent()) // if tnsnames.ora does not exist.
            {
                logger.info(lang.entxt("PR_M16", tnsKey));
                return;
            }
            String tnsNames = opcTnsNamesFile.get();
            if (!Files.exists(Paths.get(tnsNames))) {
                logger.info(lang.entxt("PR_M17", instance.getHostName(), tnsNames));
                return;
            }
            List<String> content;
            try {
                content = Files.readAllLines(Paths.get(tnsNames));
            } catch (IOException e) {
                logger.warn(lang.entxt("PR_M18", instance.getHostName(), tnsNames));
                return;
            }
            // Group 1 captures the text after ":TNSNAMES:", which is the line as written by the
            // upgrade, and the context value is the line it replaced. For example, a key ending
            // ":TNSNAMES:A=(B)" gives newRecord "A=(B)".
            Pattern deltaPattern = Pattern.compile(RollBackList.FILE_DELTA.name() + "_" + instance.getInstanceName() + "_.*:" + RollBackList.TNSNAMES.name() + ":(.*)");
            for (Map.Entry<String, String> entry : context.entrySet()) {
                Matcher matcher = deltaPattern.matcher(entry.getKey());
                if (!matcher.find()) {
                    continue;
                }
                String newRecord = matcher.group(1);
                String oldRecord = entry.getValue();
                replaceElement(content, newRecord, oldRecord);
            }
            try {
                // The restored content must be on disk before processLocalResourceFile, which
                // rereads the file to remove the marked block; a write failure skips that removal.
                Files.write(Paths.get(tnsNames), content);
            } catch (IOException e) {
                logger.warn(lang.entxt("PR_M19", instance.getHostName(), tnsNames));
                return;
            }
            // The IFile marks are passed untrimmed, while processLocalResourceFile compares them
            // against trimmed lines.
            processLocalResourceFile(tnsNames, instance.getInstanceName(), instance.getHostName(), PostUtils.getIFileStartMark(instance.getInstanceName()), PostUtils.getIFileEndMark(instance.getInstanceName()));
            logger.info(lang.entxt("END"));
        }
    }

    /**
     * Replaces the first line whose trimmed text equals newRecord with oldRecord. A blank
     * oldRecord deletes the line instead, and if no line matches, content is unchanged. Example:
     * with newRecord "X=1" and oldRecord "", the line "  X=1" is removed.
     */
    private void replaceElement(List<String> content, String newRecord, String oldRecord) {
        logger.info(lang.entxt("START"));
        int index = 0;
        boolean found = false;
        for (String line : content) {
            if (line.trim().compareTo(newRecord) == 0) {
                found = true;
                break;
            }
            index = index + 1;
        }
        if (!found) {
            return;
        }
        if (oldRecord.trim().length() == 0) {
            content.remove(index);
        } else {
            content.set(index, oldRecord);
        }
        logger.info(lang.entxt("END"));
    }

    private void IFileWorkRemoteNode(Instance instance) {
        synchronized (UndoTnsNames.class) {
            logger.info(lang.entxt("START"));
            logger.info(lang.entxt("END"));
        }
    }
}
