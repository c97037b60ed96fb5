/*
 * An Updatable that changes nothing: it ignores the file it is given, always lets execution
 * continue and reports no exceptions.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.update;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class HappyUpdater implements Updatable {
  @Override
  public boolean continueExecution() {
    return true;
  }

  @Override
  public void setFileToUpdate(Path fileToUpdate) {
  }

  @Override
  public Map<String, Exception> exceptions() {
    return new HashMap<>();
  }
}
