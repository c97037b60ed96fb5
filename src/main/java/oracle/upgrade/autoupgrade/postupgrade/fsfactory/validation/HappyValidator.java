/*
 * An FsVerifiable that always passes: it checks nothing, returns a new empty exception map on each
 * call, and has null source and target paths.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class HappyValidator implements FsVerifiable {
  @Override
  public boolean continueExecution() {
    return true;
  }

  @Override
  public Map<String, Exception> exceptions() {
    return new HashMap<>();
  }

  @Override
  public Path getSourcePath() {
    return null;
  }

  @Override
  public Path getTargetPath() {
    return null;
  }
}
