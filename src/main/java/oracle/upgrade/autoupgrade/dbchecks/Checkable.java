package oracle.upgrade.autoupgrade.dbchecks;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.processes.Stoppable;

interface Checkable extends Stoppable {

  void executeChecks() throws AutoUpgException;

  /**
   * @return a ToolBox that will be passed to Fixups
   */
  ChecksToolBox getChecksToolBox();
}
