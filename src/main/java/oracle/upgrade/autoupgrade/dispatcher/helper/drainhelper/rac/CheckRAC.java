/*
 * Records in the job context whether the database is RAC, storing Y or N under the rac key.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class CheckRAC extends RACWork {
    private final Language lang = Language.getInstance();
    private final DispatcherHelper dispatcherHelper;

    /**
     * selectDB goes only to the parent. This class uses the helper for logging and for the
     * database check.
     */
    public CheckRAC(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
        // The job id is set here so the context values written by action belong to this helper's
        // job.
        setJobId(dispatcherHelper.getJob().getJobId());
    }
    @Override
    public void action() throws AutoUpgException {
        try {
            dispatcherHelper.getLogger().info(lang.entxt("CHECK_IF_IT_IS_RAC",
                    dispatcherHelper.getDb()));
            if (dispatcherHelper.getDb().isRAC()) {
                addJobContext(ContextValues.rac.name(), "Y");
            } else {
                addJobContext(ContextValues.rac.name(), "N");
            }
        } catch (SQLException ignore) {
            //ignored: processing continues without the rac context value.
        }
    }
}
