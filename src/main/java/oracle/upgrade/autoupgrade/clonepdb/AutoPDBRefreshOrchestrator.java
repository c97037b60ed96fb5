/*
 * Runs the refresh phase for one job's cloned PDBs in parallel. The constructor sizes a thread
 * pool to the number of cloned databases. execute builds a PDBRefreshOperation for each cloned
 * database that has a defined link, submits them all, and then waits on each future before
 * shutting the pool down. stopNow stops every assembled operation and shuts the pool down,
 * interrupting running threads.
 */
package oracle.upgrade.autoupgrade.clonepdb;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.autoupgrade.jobManager.JobManagerUtils;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.rollback.factory.Executable;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.Stoppable;

public class AutoPDBRefreshOrchestrator extends BackBone implements Stoppable, Executable {
    private final Language lang;
    private final UpgradeConfig uc;
    private final ExecutorService executorService;
    /**
     * Filled by execute in submission order and read by waitForRefreshesToFinish in that same
     * order.
     */
    private final List<Future<Void>> futures = new ArrayList<>();
    /**
     * Kept after submission so stopNow can reach every operation directly.
     */
    private final List<PDBRefreshOperation> refreshOperations = new ArrayList<>();
    private final UpgLogger logger;

    public AutoPDBRefreshOrchestrator(int jobId, UpgLogger logger, UpgradeConfig uc) {
        this.lang = Language.getInstance();
        this.setJobId(jobId);
        this.logger = logger;
        this.uc = uc;

        // One thread per cloned database, counting those skipped later for lack of a defined link,
        // so every operation runs on its own thread. The list must be non-empty, because
        // newFixedThreadPool rejects a size of zero.
        this.executorService = Executors
        .newFixedThreadPool(uc.getClonedDBs().size(), Utilities
        .threadPoolFactory("pdb-refresh-" + uc.getSID()));
    }

    @Override
    public void execute() {
        logger.info(lang.entxt("START"));

        List<ClonedDB> clonedDBList = this.uc.getClonedDBs();
        clonedDBList.forEach(l -> logger.info(l.toString()));

        assembleRefreshOperations(clonedDBList);

        // Everything is submitted before any waiting starts, so all refreshes run at the same
        // time.
        this.refreshOperations.forEach(x -> futures.add(this.executorService.submit(x)));//start all refresh operations

        waitForRefreshesToFinish();

        logger.info(lang.entxt("END"));
    }

    /**
     * An ExecutionException from one operation is logged and waiting moves on to the next future,
     * while an interrupt abandons the wait. In both cases finally shuts the pool down.
     */
    private void waitForRefreshesToFinish() {
        try {
            for (Future<Void> future : futures) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    logger.warn(e.getMessage(), e);
                    return;
                } catch (ExecutionException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        } finally {
            this.executorService.shutdownNow();
        }
    }

    /**
     * Each cloned database gets one of three outcomes: skipped when its link is undefined, a
     * non-refreshing operation when its refresh rate is 0, or a choice based on timing. Example:
     * rate 600 s and job start in 300 s gives jobStartTime now+300 before nextRefresh now+600, so
     * skipRefresh is true and only the refresh is stopped. With a start in 900 s, a refreshing
     * operation runs until jobStartTime.
     */
    private void assembleRefreshOperations(List<ClonedDB> clonedDBList) {
        for (ClonedDB clonedDb : clonedDBList) {
            if (!clonedDb.getDbLink().isDefined()) {
                continue;
            }

            if (clonedDb.getDbLink().getRefreshRate() == 0) { //not refreshing.
                logger.info(lang.entxt("APDB_R_M3", clonedDb.getName(), clonedDb.getDbLink().getRefreshRate()));
                this.refreshOperations.add(PDBRefreshOperation.newNonRefreshInstance(this.getJob().getJobId(), clonedDb, this.uc, this.logger));
                continue;
            }

            // Computed again for each cloned database, and each of the two times below comes from
            // its own now() call.
            long secondsUntilStart = JobManagerUtils.calculateJobStartTime(this.getJob());
            LocalDateTime nextRefresh = LocalDateTime.now().plus(clonedDb.getDbLink().getRefreshRate(), ChronoUnit.SECONDS);
            LocalDateTime jobStartTime = LocalDateTime.now().plus(secondsUntilStart, ChronoUnit.SECONDS);
            // Equal times also count as a skip, since compareTo returns 0.
            boolean skipRefresh = (jobStartTime.compareTo(nextRefresh) <= 0);

            logger.info(lang.entxt("APDB_R_M2", jobStartTime.toString(), nextRefresh.toString(), skipRefresh));

            if (skipRefresh) {
                this.refreshOperations.add(PDBRefreshOperation.newNonRefreshInstance(this.getJob().getJobId(), clonedDb, this.uc, this.logger));
                logger.warn(lang.entxt("APDB_R_M1", clonedDb.getName(), clonedDb.getDbLink().getRefreshRate(), this.uc.getStartTime()));
            } else {
                this.refreshOperations.add(PDBRefreshOperation.newRefreshInstance(this.getJob().getJobId(), clonedDb, this.uc, this.logger, jobStartTime));
            }
        }
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        // Stops the operations first so their timers and SQL end before the pool interrupts their
        // threads.
        this.refreshOperations.forEach(PDBRefreshOperation::stopNow);
        this.executorService.shutdownNow();//shutdown all threads
        logger.info(lang.entxt("END"));
    }
}
