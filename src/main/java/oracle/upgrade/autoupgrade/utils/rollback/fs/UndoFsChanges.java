/*
 * Replays the file system undo actions recorded for the job. The job's undo container groups
 * Undoable actions under string keys. runStep walks each group and wraps every action in a
 * ClusterExecutable when it is marked remote, or a LocalExecutable otherwise, then executes it at
 * once.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.factory.ClusterExecutable;
import oracle.upgrade.autoupgrade.utils.rollback.factory.Executable;
import oracle.upgrade.autoupgrade.utils.rollback.factory.LocalExecutable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class UndoFsChanges extends BackBone implements RestoreStep {

    protected final Language lang = Language.getInstance();
    protected final UpgradeConfig uc;
    protected final UpgLogger logger;

    public UndoFsChanges(UpgradeConfig uc, UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void runStep() throws AutoUpgException {
        Executable executable;
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("UFC_M2", getJob().getJobId(), getJob().getUndoContainer().toString()));
        // Actions run in the map's iteration order and, within a group, in list order; an empty
        // map only logs start and end.
        Map<String, List<Undoable>> undoable = getJob().getUndoContainer().undoActions();
        for (Map.Entry<String, List<Undoable>> entry : undoable.entrySet()) {
            logger.info(lang.entxt("UFC_M1", entry.getKey(), entry.getValue().size()));
            for (Undoable undo : entry.getValue()) {
                if (undo.isRemote()) {
                    executable = new ClusterExecutable(undo, logger);
                } else {
                    executable = new LocalExecutable(undo, logger);
                }
                // If execute throws, the remaining actions are not run, because nothing here
                // catches the exception.
                executable.execute();
            }
        }

        logger.info(lang.entxt("END"));
    }
}
