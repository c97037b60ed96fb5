/*
 * Immutable holder for one container's inspection results as gathered by MiscPdbTask. Most
 * settings stay as the query text, the invalid-object figures travel as one object, and tdeUsage
 * is the only flag. The package-private constructor means only code in this package can build one.
 */
package oracle.upgrade.commons.dbinspector.tools;

public class MiscPdbInfo {
  public final String conName, db_block_size, conId, tz, logMode, isReadOnly, edition, dbPatchLevel;
  public final invalid_objects_t invalidObjectDetails;
  /**
   * True when the summed encryption counts from MiscPdbTask came out nonzero.
   */
  public final boolean tdeUsage;

  MiscPdbInfo(final String conName, final String dbPatchLevel,
      final invalid_objects_t invalidObjectDetails, final String db_block_size, final String conId,
      final String tz, final String logMode, final String isReadOnly, final String edition, final boolean tdeUsage) {
    this.conName = conName;
    this.dbPatchLevel = dbPatchLevel;
    this.invalidObjectDetails = invalidObjectDetails;
    this.db_block_size = db_block_size;
    this.conId = conId;
    this.tz = tz;
    this.logMode = logMode;
    this.isReadOnly = isReadOnly;
    this.edition =edition;
    this.tdeUsage = tdeUsage;
  }
}
