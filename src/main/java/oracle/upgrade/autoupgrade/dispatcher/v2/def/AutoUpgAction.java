package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import oracle.upgrade.autoupgrade.dispatcher.v2.JobStageAction;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public interface AutoUpgAction extends JobStageAction<AutoUpgException> {

    @Override
    default void startThreads() {
        // do nothing; implement if needed
    }

    @Override
    default void stopThreads() {
        // do nothing; implement if needed
    }
}
