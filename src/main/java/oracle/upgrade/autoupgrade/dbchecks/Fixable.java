/*
 * Stoppable contract for pre- and post-fixup runs, driven by AutoUpgChecks, which can interrupt
 * them through stopNow.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.processes.Stoppable;

interface Fixable extends Stoppable {

  void executeFixups() throws AutoUpgException;
}
