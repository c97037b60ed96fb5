package oracle.upgrade.commons.pojos;

/**
 * Autoupgrade CLI Mode Enum
 */
public enum DeployMode {
    ANALYZE, DEPLOY, UPGRADE, FIXUPS, POSTFIXUPS;

    /**
     * @return true if the mode is equals to {@link DeployMode#UPGRADE UPGRADE} or {@link DeployMode#POSTFIXUPS POSTFIXUPS}
     */
    public boolean isUpgradeOrPostFixups() {
        return this == UPGRADE || this == POSTFIXUPS;
    }
}
