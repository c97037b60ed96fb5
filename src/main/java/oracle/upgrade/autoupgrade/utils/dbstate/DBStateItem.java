package oracle.upgrade.autoupgrade.utils.dbstate;

import java.io.Serializable;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Item to be processed related with the database state
 */
abstract class DBStateItem implements Serializable {

    private static final long serialVersionUID = -5802540120668525001L;
    /**
     * Upgrade configuration
     */
    final UpgradeConfig upgcfg;
    /**
     * Logger
     */
    transient UpgLogger logger;

    /**
     * Create an instance of {@link DBStateItem }
     *
     * @param upgcfg Upgrade configuration
     * @param logger Logger
     */
    DBStateItem(final UpgradeConfig upgcfg, final UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.logger = logger;
    }

    /**
     * Fix the saved stat in the database
     *
     * @return TRUE if the state was successfully fixed on source. FALSE otherwise
     * @throws AutoUpgException if the step fails
     */
    abstract boolean fixStateOnSource() throws AutoUpgException;


    /**
     * Reset the initial stat in the database
     *
     * @return TRUE if the state was successfully reset on target. FALSE otherwise
     * @throws AutoUpgException if the step fails
     */
    abstract boolean resetStateOnTarget() throws AutoUpgException;

    /**
     * Set the logger
     *
     * @param logger logger
     */
    final void setLogger(final UpgLogger logger) {
        this.logger = logger;
    }
}
