/*
 * Immutable, serializable record of one check read from a checks log: its name, stage, whether a
 * fixup is available, the run-fix decision and the severity. Instances come only from the two
 * static factories. Equality and hashing use only the check name, so two entries for the same
 * check with different stages or decisions are equal, and a set keeps just one of them.
 */
package oracle.upgrade.commons.dbinspector;

import java.io.Serializable;
import java.util.Objects;

import oracle.upgrade.commons.pojos.tracing.Stage;

public class FxEntry implements Serializable {

  private static final long serialVersionUID = 2343550727865686461L;
  private final String checkName;
  private final Stage stage;
  private final boolean fixupAvailable;
  private final FxRun runFix;
  private final String severity;

  private FxEntry(String checkName, Stage stage, boolean fixupAvailable,
      FxRun runFix, String severity) {
    this.checkName = checkName;
    this.stage = stage;
    this.fixupAvailable = fixupAvailable;
    this.runFix = runFix;
    this.severity = severity;
  }

  public static FxEntry newInstance(String checkName,
      Stage stage, boolean fixupAvailable, FxRun runFix, String severity) {
    return new FxEntry(checkName, stage, fixupAvailable, runFix, severity);
  }

  /**
   * Defaults to PREFIXUPS, no fixup available, run-fix YES and severity N/A, for callers that know
   * only the check name.
   */
  public static FxEntry newMinimalInstance(String checkName) {
    return new FxEntry(checkName, Stage.PREFIXUPS, false, FxRun.YES, "N/A");
  }

  public String getCheckName() {
    return checkName;
  }

  public Stage getStage() {
    return stage;
  }

  public boolean getFixupAvailable() {
    return fixupAvailable;
  }

  public FxRun getRunFix() {
    return runFix;
  }

  public String getSeverity() {
    return severity;
  }

  @Override
  public String toString() {
    return getCheckName() + " " + getStage() + " " + getRunFix() + " "
        + getFixupAvailable() + " " + getSeverity();
  }

  @Override
  public boolean equals(Object o) {
    // instanceof is false for null, so equals(null) returns false.
    if (!(o instanceof FxEntry)) {
      return false;
    }
    final FxEntry oo = (FxEntry) o;
    // This side's check name must be non-null; hashCode, by contrast, tolerates null through
    // Objects.hashCode.
    return getCheckName().equals(oo.getCheckName());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(this.getCheckName());
  }
}
