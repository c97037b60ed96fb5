/*
 * Undoes the file-system side of an upgrade during a restore by running a fixed sequence of
 * RestoreStep objects. runStep builds the steps for the job, then removes and runs them one by one
 * in list order. The details message is set only after all of them have completed.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.fs.DropInitFiles;
import oracle.upgrade.autoupgrade.utils.rollback.fs.RemoveFinalSpfile;
import oracle.upgrade.autoupgrade.utils.rollback.fs.RemoveTextFilesCopy;
import oracle.upgrade.autoupgrade.utils.rollback.fs.RestoreSpFiles;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UndoFsChanges;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UndoListener;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UndoSqlNet;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UndoTnsNames;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UseOriginalSPFile;
import oracle.upgrade.autoupgrade.utils.rollback.fs.WalletRemoval;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class PostRestore extends BackBone implements RestoreStep {

    private final Language lang = Language.getInstance();

    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public PostRestore(int jobId, UpgradeConfig uc, UpgLogger logger) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }


    @Override
    public void runStep() throws AutoUpgException {
        logger.info(lang.entxt("PR_M1", getJob().getJobId()));
        // The queue is first-in first-out, so the steps run exactly in this listed order, ending
        // with RestoreSpFiles followed by UseOriginalSPFile. UseOriginalSPFile is the only step
        // built without the job id.
        Queue<RestoreStep> fsChanges = new LinkedList<>(Arrays.asList(
                new WalletRemoval(uc, logger, getJob().getJobId()),
                new RemoveFinalSpfile(uc, logger, getJob().getJobId()),
                new DropInitFiles(uc, logger, getJob().getJobId()),
                new RemoveTextFilesCopy(uc, logger, getJob().getJobId()),
                new UndoFsChanges(uc, logger, getJob().getJobId()),
                new UndoTnsNames(uc, logger, getJob().getJobId()),
                new UndoSqlNet(uc, logger, getJob().getJobId()),
                new UndoListener(uc, logger, getJob().getJobId()),
                new RestoreSpFiles(uc, logger, getJob().getJobId()),
                new UseOriginalSPFile(uc, logger)
        ));
        logger.info(lang.entxt("PR_M2",fsChanges.size(), getJob().getJobId()));
        while (!fsChanges.isEmpty()) {
            RestoreStep step = fsChanges.remove();
            // An AutoUpgException from any step ends the loop and propagates to the caller. The
            // later steps are left unrun and the final details update is skipped.
            step.runStep();
        }
        updateDetails(lang.entxt("PR_M5", getJob().getJobId()));
    }
}
