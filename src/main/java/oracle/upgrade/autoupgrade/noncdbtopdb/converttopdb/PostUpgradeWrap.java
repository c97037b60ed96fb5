package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * This class replicates the behavior of the postupgrade steps from the standard flow. And therefore it takes care
 * to print some information about the underlying step, for the benefit of debugging.
 */
public class PostUpgradeWrap extends AbstractNonCDBToPDB {
    final PostUpgradeStep postUpgStep;

    /**
     * Creates a step that will help to fill and connect information from the post upgrade step with the
     * autoupgrade infrastructure
     *
     * @param nonCDBToPDBProperties NonCDBProperties
     * @param postUpgStep           post upgrade step
     */
    public PostUpgradeWrap(NonCDBToPDBProperties nonCDBToPDBProperties, PostUpgradeStep postUpgStep) {
        super(nonCDBToPDBProperties);
        this.postUpgStep = postUpgStep;
    }

    @Override
    public void action() throws AutoUpgException {
        upgLogger.info(lang.entxt("START"));
        upgLogger.info(lang.entxt("PUW_CLASS", postUpgStep.getClass().getSimpleName()));
        updateMessageAndDetails(postUpgStep.getMessage(), postUpgStep.getDetails());
        upgLogger.info(postUpgStep.getDetails());
        postUpgStep.executeStep();
        upgLogger.info(lang.entxt("STOP"));
    }
}
