/*
 * Runs the post-upgrade checks and fixups on the root container through a ProactiveExecutor built
 * at construction. The executor gets a one-slot queue that only it holds, so its listener thread
 * waits on that queue until stopNow interrupts it.
 */
package oracle.upgrade.autoupgrade.dbchecks.pc;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.Stoppable;

public class SmartFx extends BackBone implements Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final ProactiveExecutor proactiveExecutor;

    private SmartFx(int jobid, UpgradeConfig uc, UpgLogger logger) {
        setJobId(jobid);
        this.logger = logger;
        Settings settings = Settings.getInstance();
        BlockingQueue<String> queue = new ArrayBlockingQueue<>(1);
        proactiveExecutor = new ProactiveExecutor(uc,
                logger,
                queue,
                jobid,
                settings
        );
    }

    public static SmartFx newInstance(int jobid,
                                      UpgradeConfig uc,
                                      UpgLogger logger) {
        return new SmartFx(jobid, uc, logger);
    }

    /**
     * Runs the post-upgrade checks and fixups on CDB$ROOT, then stops the executor.
     */
    public void executeFixUpsOnCdbRoot() {
        logger.info(lang.entxt("START"));
        try {
            // start marks the executor as started, which makes any later turboMode do nothing, and
            // launches its listener thread.
            this.proactiveExecutor.start();
            updateMessage(lang.txt("SM_M1", "CDB$ROOT"));
            // Runs on this thread, not the pool, and for the root container the reopen step is
            // skipped. The finally stops the executor even if this throws.
            proactiveExecutor.checksExecution("CDB$ROOT");
        } finally {
            proactiveExecutor.stopNow();
        }
        logger.info(lang.entxt("END"));
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        this.proactiveExecutor.stopNow();
        logger.info(lang.entxt("END"));
    }
}
