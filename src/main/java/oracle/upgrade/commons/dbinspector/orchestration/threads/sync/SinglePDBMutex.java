/*
 * Registers one single-permit semaphore for the sole PDB listed for the stage. When the stage
 * lists zero or several PDBs, it throws IllegalStateException before adding anything to the map.
 */
package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class SinglePDBMutex implements IMutexMaker {
    @Override
    public void prepareMutexes(Map<String, Semaphore> mutexes, UpgradeConfig uc, Stage stage) {
        List<String> containerList = uc.getPdbNamesList(stage);
        if (containerList.size() != 1) {
            throw new IllegalStateException();
        }
        String conName = containerList.get(0);
        mutexes.put(conName, new Semaphore(1));
    }
}
