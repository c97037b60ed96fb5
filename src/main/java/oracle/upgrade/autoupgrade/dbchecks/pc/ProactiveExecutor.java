/*
 * Runs per-container post-upgrade checks and fixups on a thread pool, fed by container names taken
 * from a blocking queue. start launches a daemon listener thread that takes names off the queue,
 * skips the root container and submits one task per name. Each task calls checksExecution, which
 * builds a ContainerExecutor and runs it. Submitted futures are kept in workingQueue so isWorking
 * and everythingIsDone can report progress. The pool starts small and turboMode can widen it up to
 * threads; stopNow shuts the pool down and interrupts the listener.
 */
package oracle.upgrade.autoupgrade.dbchecks.pc;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dbupgrade.DbUpgUtils;
import oracle.upgrade.autoupgrade.dbupgrade.PDBUpgUtils;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.AppUtils;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.Stoppable;

public class ProactiveExecutor extends BackBone implements Stoppable {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ThreadPoolExecutor executorService;
    private final BlockingQueue<String> postContainerOps;
    private final List<Future<String>> workingQueue;
    private final Settings settings;
    private final int threads;
    private Thread thread = null;
    private boolean started = false;

    public ProactiveExecutor(UpgradeConfig uc,
                             UpgLogger logger,
                             BlockingQueue<String> postContainerOps,
                             int jobId, Settings settings) {
        setJobId(jobId);
        this.settings = settings;
        this.uc = uc;
        this.logger = logger;
        this.postContainerOps = postContainerOps;
        // threads is the size turboMode can grow the pool to; it comes from the parallel PDB count
        // and the first-execution flag.
        int concurrentPDBs = PDBUpgUtils.calculateParallelPdbUpgrades(uc);
        threads = new DbUpgUtils(uc, logger).getNumofPdbsToRun(concurrentPDBs, settings.isFirstExecution(), uc);
        // Core and maximum start equal, at a quarter of threads but never below 4: threads 10
        // gives 4 and threads 20 gives 5. The task queue holds one slot more than the PDB list,
        // for example 4 for three PDBs. Once it is full and all threads are busy, further submits
        // are rejected.
        int minCorePoolSize = Math.max(threads / 4, 4);
        int maxCorePoolSize = Math.max(threads / 4, 4);
        int maxQueueSize = uc.getPdbList().size() + 1;
        int keepAlive = 10;
        BlockingQueue<Runnable> threadPoolQueue = new ArrayBlockingQueue<>(maxQueueSize);
        String prefix = "pc-exec-" + jobId;
        logger.info("prefix " + prefix + " minCorePoolSize " + minCorePoolSize + " maxCorePoolSize " + maxCorePoolSize + " maxQueueSize " + maxQueueSize);
        executorService = new ThreadPoolExecutor(minCorePoolSize,
                maxCorePoolSize,
                keepAlive,
                TimeUnit.SECONDS,
                threadPoolQueue,
                Utilities.threadPoolFactory(prefix)
        );
        workingQueue = new CopyOnWriteArrayList<>();
    }

    public void start() {
        this.started = true;
        logger.info(lang.txt("START"));
        thread = new Thread(this::activeListener, "pexecutor-" + getJob().getJobId());
        thread.setDaemon(true);
        thread.start();
        logger.info(lang.txt("END"));
    }

    private void activeListener() {
        logger.info(lang.txt("START"));
        try {
            // With application containers the listener exits at once, and the finally block still
            // shuts the pool down.
            if (AppUtils.hasAppContainers(uc)) {
                logger.warn(lang.entxt("PEQ_M1", uc.getSID()));
                // with application containers the fixups are not run online
                return;
            }
            while (!executorService.isTerminated()) {
                // Blocks until a name arrives; the interrupt from stopNow wakes this take and ends
                // the loop through the catch.
                String conName = postContainerOps.take();
                logger.info(lang.entxt("PEQ_M2", conName));
                if (conName.equals("CDB$ROOT")) {
                    continue;
                }
                workingQueue.add(executorService.submit(() -> {
                    checksExecution(conName);
                    return conName;
                }));
            }
        } catch (InterruptedException ie) {
            stopNow();
        } finally {
            executorService.shutdownNow();
        }
        logger.info(lang.txt("END"));
    }

    public boolean isWorking() {
        // Before start nothing has been submitted, so this reports idle. After start it is true
        // while any future is unfinished: with three futures and two done it returns true.
        if(!started) {
            return false;
        }
        int done = 0;
        for (Future<String> future : workingQueue) {
            if (future.isDone()) {
                done++;
            }
        }
        return done != workingQueue.size();
    }

    public boolean everythingIsDone() {
        int done = 0;
        for (Future<String> future : workingQueue) {
            if (future.isDone()) {
                done++;
            }
        }
        // Unlike isWorking this ignores started, so an empty list, as before start, counts as all
        // done.
        return done == workingQueue.size();
    }

    public void turboMode() {
        if (started) {
            return;
        }
        logger.info(lang.txt("START"));
        addJobContext(TurboAttr.TurboKey.name(), "");
        logger.info(lang.entxt("PE_M1", executorService.getActiveCount()));
        // ThreadPoolExecutor rejects a core size above the maximum, so the core is first capped at
        // threads, then the maximum is raised, then the core. With core 5 and threads 20 this
        // gives 5, then max 20, then core 20; with core 4 and threads 2 it gives 2, 2, 2.
        executorService.setCorePoolSize(Math.min(threads, executorService.getCorePoolSize()));
        executorService.setMaximumPoolSize(threads);
        executorService.setCorePoolSize(threads);
        try {
            TimeUnit.SECONDS.sleep(2);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        logger.info(lang.entxt("PE_M2", executorService.getActiveCount()));
        logger.info(lang.txt("END"));
    }

    public void checksExecution(String conName) {
        if (AppUtils.hasAppContainers(uc)) {
            return;
        }
        logger.info(lang.entxt("START"));
        // Work is done only in DEPLOY mode and without application containers; otherwise the
        // method returns having done nothing. The container runs on the calling thread: a pool
        // thread when the name came from the queue, or the caller's own thread otherwise.
        if (settings.getDepMode() != DeployMode.DEPLOY) {
            return;
        }
        logger.info(lang.entxt("DUT_M2", conName));
        ContainerExecutor containerExecutor = new ContainerExecutor(conName,
                uc, logger, getJob().getJobId());
        containerExecutor.execute();
        logger.info(lang.entxt("END"));
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        executorService.shutdownNow();
        if (thread != null) {
            thread.interrupt();
        }
        logger.info(lang.entxt("END"));
    }
}
