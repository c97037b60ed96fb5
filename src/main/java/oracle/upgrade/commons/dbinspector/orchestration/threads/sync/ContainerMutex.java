/*
 * Registers one single-permit semaphore under the container name given at construction and ignores
 * the config and stage. Any existing map entry with that name is replaced.
 */
package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.Map;
import java.util.concurrent.Semaphore;

import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ContainerMutex implements IMutexMaker {
    private final String conName;
    public ContainerMutex(String conName){

        this.conName = conName;
    }
    @Override
    public void prepareMutexes(Map<String, Semaphore> mutexes, UpgradeConfig uc, Stage stage) {
        mutexes.put(conName, new Semaphore(1));
    }
}
