package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.Optional;

import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * POJO to represent work option
 * Work Options :
 * <br>
 * normal For In place upgrade
 * <br>
 * unplugPlug For pdb unplug plug
 * <br>
 * unplugRelocate For pdb unplug relocate
 */
public enum WorkOption {
    noncdb20, noncdb2pdb, sameverpdb, unplugPlug, normal, unplugRelocate, proactiveFixups;

    /**
     * Is this plug before upgrade
     *
     * @return true if the transition stage is DRAIN
     */
    public boolean pluginBeforeUpgrade() {
        Optional<Stage> transitionStage = getTransitionStage();
        return transitionStage.isPresent() && transitionStage.get() == Stage.DRAIN;
    }

    /**
     * Requires upgrade service label registration or not
     *
     * @return true if the upgrade service is required
     */
    public boolean requiresUpgradeService() {
        switch (this) {
            case noncdb2pdb:
            case normal:
            case proactiveFixups:
                return true;
            default:
                return false;
        }
    }

    /**
     * Is this unplug operation ?
     *
     * @return true for unplug operations
     */
    public boolean isUnplug() {
        return this == unplugPlug || this == unplugRelocate;
    }

    /**
     * Is this inplace upgrade ?
     *
     * @return true for inplace upgrade operations
     */
    public boolean isInPlaceUpgrade() {
        return this == normal || this == proactiveFixups;
    }

    /**
     * Transition stage for this work option.
     * If no transition is required for e.g standard upgrade
     * then empty optional is returned
     *
     * @return Optional of transition stage
     */
    public Optional<Stage> getTransitionStage() {
        Stage stage;
        switch (this) {
            case noncdb2pdb:
            case sameverpdb:
                stage = Stage.NONCDBTOPDB;
                break;
            case noncdb20:
            case unplugPlug:
                stage = Stage.DRAIN;
                break;
            default:
                stage = null;
        }
        return Optional.ofNullable(stage);
    }
}
