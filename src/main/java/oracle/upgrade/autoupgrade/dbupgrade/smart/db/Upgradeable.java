/*
 * Contract for something that runs a database upgrade and, through Stoppable, can be stopped.
 */
package oracle.upgrade.autoupgrade.dbupgrade.smart.db;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.processes.Stoppable;

public interface Upgradeable extends Stoppable{
    public void upgradeDatabase() throws AutoUpgException;
}
