package oracle.upgrade.commons.dbinspector;

public enum FxRun {
  YES, NO, NOT_AVAILABLE, // "N/A" in the checks log
  SKIP;
}
