package oracle.upgrade.autoupgrade.utils.pojos;

/** Exit types */
public enum ExitCode {

  /** No exceptions or workflow stopped due user action. */
  ALL_IS_FINE(0),

  /** tool running with invalid parameters */
  INITIALIZATION_ERR(1),

  /** exceptions or workflow stopped*/
  FINISHED_WITH_EXCEPTIONS(2);

  private final int val;

  ExitCode(final int val) {
    this.val = val;
  }

  public int getVal() {
    return val;
  }
}
