/*
 * Job definition typed for AutoUpgrade actions and stages, which also keeps the stage list it was
 * built with so callers can read it back later.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Supplier;

import oracle.upgrade.autoupgrade.dispatcher.v2.JobDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.JobStageValidation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;

public class AutoUpgDefinition extends JobDefinition<AutoUpgException, AutoUpgAction, JobStageValidation, AutoUpgStage> {

    private List<AutoUpgStage> originalStages;

    public AutoUpgDefinition(List<AutoUpgStage> stageList, UpgLogger logger) {
        // Passes a supplier that yields an empty list, so a definition built this way is given no
        // scheduled futures.
        this(stageList, Collections::emptyList, logger);
    }

    public AutoUpgDefinition(List<AutoUpgStage> stageList, Supplier<List<ScheduledFuture<?>>> threadSupplier, UpgLogger logger) {
        super(stageList, threadSupplier, logger);
        // Keeps the same list reference that was handed to the superclass; no copy is made here.
        this.originalStages = stageList;
    }

    public List<AutoUpgStage> getOriginalStages() {
        return originalStages;
    }
}
