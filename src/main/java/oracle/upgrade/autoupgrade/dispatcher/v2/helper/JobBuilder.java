/*
 * Collects an ordered list of AutoUpgStage entries and packages them into an AutoUpgDefinition.
 * Creator-backed stages take their action from the creator's getAction, while generic and
 * dispatcher steps wrap a GenericAction. Every add method returns the builder so calls chain, and
 * list order is the order of addition.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.helper;

import static oracle.upgrade.commons.pojos.tracing.Stage.DISPATCH;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgStage;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class JobBuilder {
    private final JobDefinitionCreator creator;
    private final List<AutoUpgStage> stages = new ArrayList<>();
    private final UpgLogger logger;

    /**
     * The constructor seeds the list with a no-op SETUP stage, so every definition starts with
     * SETUP, even one built with no further calls.
     */
    public JobBuilder(JobDefinitionCreator creator, UpgLogger logger) {
        this.creator = creator;
        this.logger = logger;
        // add setup method as base for every def. 
        addGenericMethod(Stage.SETUP, () -> {
            // do nothing
        });
    }

    public JobBuilder addAutoUpgradeStage(Stage stage) {
        return addAutoUpgradeStageIf(true, stage);
    }

    public JobBuilder addAutoUpgradeStageIf(boolean condition, Stage stage) {
        if (condition) {
            // When the condition is false, the creator is never asked for an action for this
            // stage.
            stages.add(new AutoUpgStage(stage, creator.getAction(stage), logger));
        }
        return this;
    }

    public JobBuilder addGenericMethod(Stage stage, GenericAction action) {
        // executeStage reports success once the callback returns, and any AutoUpgException
        // propagates. stopNow does nothing, so it cannot interrupt the step.
        AutoUpgAction dispatchAction = new AutoUpgAction() {
            public boolean executeStage() throws AutoUpgException {
                action.executeAction();
                return true;
            }

            public void stopNow() {

            }
        };
        stages.add(new AutoUpgStage(stage, dispatchAction, logger));
        return this;
    }

    public JobBuilder addDispatcherMethod(GenericAction action) {

        return addDispatcherMethodIf(true, action);
    }

    public JobBuilder addDispatcherMethodIf(boolean condition, GenericAction action) {

        if (condition) {
            // Every dispatcher step uses the DISPATCH stage, which DispatcherChooser leaves out of
            // its logged and progress queues.
            addGenericMethod(DISPATCH, action);
        }
        return this;
    }

    public AutoUpgDefinition create() {
        return new AutoUpgDefinition(stages, logger);
    }
}
