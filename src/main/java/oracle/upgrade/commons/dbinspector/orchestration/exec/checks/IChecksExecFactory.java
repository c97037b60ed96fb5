package oracle.upgrade.commons.dbinspector.orchestration.exec.checks;

import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * DBInspector Checks Executor interface.
 * DBInspector Executor, runs with pluggable factories as multiple
 * implementations might need to run. Stoppable is a secondary interface
 * which provides the API to stop background threads.
 */
public interface IChecksExecFactory extends Stoppable {

  /** DBInspector Executors API.
   * Main execute method.
   * @return Map Checks detailed results per container.
   * @throws InterruptedException Triggered when an interrupt gets fired.
   */
  Map<String, List<CheckResult>> execute() throws InterruptedException;

}
