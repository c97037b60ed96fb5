/*
 * Runs an AutoUpgrade job definition stage by stage and supplies the stop path for it. killCtx
 * checks whether a drain action already ran and, depending on whether the job is at DBUPGRADE,
 * reinstates the Windows services before stopping or deletes the upgrade service after stopping.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import java.util.Optional;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteDrain;
import oracle.upgrade.autoupgrade.dispatcher.v2.JobStageValidation;
import oracle.upgrade.autoupgrade.dispatcher.v2.RunJobDefinition;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class RunAutoUpgradeJob extends RunJobDefinition<AutoUpgException, AutoUpgAction, JobStageValidation, AutoUpgStage, AutoUpgDefinition> implements StandardDispatcher{
    public RunAutoUpgradeJob(Job job, AutoUpgDefinition jobDefinition, UpgLogger logger) {
        super(job, jobDefinition, logger);
    }

    @Override
    public void executeDispatcher() throws AutoUpgException {
        this.runStages();
    }

    @Override
    public void killCtx() throws AutoUpgException{
        Stage stage = getJob().getStage();
        // Looks up an earlier ExecuteDrain run in this definition; the map only narrows the type,
        // so an empty result means no drain ran.
        Optional<ExecuteDrain> drain = this.getJobDefinition().getPreviousExecutionOfAction(ExecuteDrain.class)
                .map(action -> (ExecuteDrain) action);
        // Outside DBUPGRADE the services are reinstated before the stop begins.
        if(drain.isPresent() && stage != Stage.DBUPGRADE)
            drain.get().reinstateWindowsServices();
        super.stopNow();
        // At DBUPGRADE the upgrade service is removed only after stopNow returns.
        if(drain.isPresent() && stage == Stage.DBUPGRADE)
            drain.get().deleteUpgService();
    }

}
