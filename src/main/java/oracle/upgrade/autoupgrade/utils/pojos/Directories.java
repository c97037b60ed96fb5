package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * file and directory values with location needed by the tool.
 * These settings cannot be modified.
 */
public enum Directories {

  /** the temp directory used by the tool */
  TEMP_DIR("temp"),

  /** job directory, named by the job number */
  JOB_DIRECTORY("<Number>"),

  /** status directory */
  STATUS_DIR("status"),

  /** Setup directory with statuses for the tool*/
  SETUP_DIR("setup"),

  /** Directory for the preupgrade step */
  PREUPGRADE_DIR("preupgrade"),

  /** Directory for the prechecks */
  PRECHECKS_DIR("prechecks"),

  /** Directory for the guaranteed restore point */
  GRP_DIR("grp"),

  /** Directory for prefixups scripts */
  PREFIXUPS_DIR("prefixups"),

  DRAIN_DIR("drain"),

  DBUPGRADE_DIR("dbupgrade"),

  POSTCHECKS_DIR("postchecks"),

  POSTFIXUPS_DIR("postfixups"),

  POSTUPGRADE_DIR("postupgrade"),

  SYSUPDATES_DIR("sysupdates"),

  /** Directory for scripts generated for upgrade of non-CDBs to PDBs*/
  NONCDB_TO_PDB_DIR("noncdbtopdb"),

  /** Directory for scripts generated for unplugged PDBs*/
  UNPLUG_DIR("unplug");

  /** the value of the File or Directory*/
  final private String value;

  Directories(final String value) {
    this.value = value;
  }

  public String val() {
    return this.value;
  }
}
