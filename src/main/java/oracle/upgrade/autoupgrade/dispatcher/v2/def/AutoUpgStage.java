/*
 * Stage wrapper for AutoUpgrade actions, carrying an optional list of validations (empty unless
 * given) and a rule for which stages record context.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import java.util.Collections;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.v2.JobStage;
import oracle.upgrade.autoupgrade.dispatcher.v2.JobStageValidation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class AutoUpgStage extends JobStage<AutoUpgException, AutoUpgAction, JobStageValidation> {

    public AutoUpgStage(Stage stage, AutoUpgAction stageAction, UpgLogger logger) {
        this(stage, stageAction, Collections.emptyList(), logger);
    }

    public AutoUpgStage(Stage stage, AutoUpgAction stageAction, List<JobStageValidation> validations, UpgLogger logger) {
        super(stage, stageAction, validations, logger);
    }

    @Override
    public boolean recordContext() {
        // Only PRECHECKS and POSTCHECKS return false; every other stage, such as PREFIXUPS or
        // DBUPGRADE, records context.
        return stage != Stage.PRECHECKS && stage != Stage.POSTCHECKS;
    }
}
