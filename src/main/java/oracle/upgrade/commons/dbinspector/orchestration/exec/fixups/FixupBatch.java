/*
 * Wraps one list of fix-ups that FixUpsRunner runs together on a single executor, kept as given.
 */
package oracle.upgrade.commons.dbinspector.orchestration.exec.fixups;

import java.util.List;

import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;

class FixupBatch {

  private final List<FixUpTrigger> fixups;

  FixupBatch(List<FixUpTrigger> fixups) {
    this.fixups = fixups;
  }

  List<FixUpTrigger> getFixups() {
    return fixups;
  }
}
