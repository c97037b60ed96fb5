/*
 * Implementations write into the caller-supplied map instead of returning a new one. The stage
 * lets them pick which containers to cover.
 */
package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.Map;
import java.util.concurrent.Semaphore;

import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Creates the semaphores, one per container name.
 */
public interface IMutexMaker {
    public void prepareMutexes(Map<String, Semaphore> mutexes, UpgradeConfig uc, Stage stage);
}
