package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Checks the Windows Service class.
 *
 */
public class CheckService extends WindowsWork {

    /**
     * Parametrized constructor.
     *
     * @param dispatcherHelper dispatcher helper
     * @param selectDB         origin database
     */
    public CheckService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    @Override
    public void action() {
    }
}
