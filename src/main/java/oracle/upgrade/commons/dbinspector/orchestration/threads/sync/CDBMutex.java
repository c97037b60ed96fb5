package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.Map;
import java.util.concurrent.Semaphore;

import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Creates one mutex for the root container (when included) and one for each PDB of the stage.
 */
public class CDBMutex implements IMutexMaker {
    @Override
    public void prepareMutexes(Map<String, Semaphore> mutexes, UpgradeConfig uc, Stage stage) {
        if(uc.isIncludeCDBRoot()){
            mutexes.put("CDB$ROOT", new Semaphore(1));
        }
        for(String conName : uc.getPdbNamesList(stage)){
            mutexes.put(conName, new Semaphore(1));
        }
    }
}
