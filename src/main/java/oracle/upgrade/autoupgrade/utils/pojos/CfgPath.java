package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * Utility to define the templates used to create a configuration file
 */
public enum CfgPath {

  /** Internal settings*/
  INTERNAL_SETTING("autoupgrade/templates/internal_settings.properties"),
  /* Content to copy in the user configuration file when it is created*/
  SAMPLE_USER_CONFIG_HEADER("autoupgrade/templates/config/user_config_header.properties"),

  /* Content to copy in the user configuration file when it is created for upgrade/deploy process*/
  SAMPLE_USER_CONFIG_FULL("autoupgrade/templates/config/user_config_full.properties"),

  /* Content to copy in the user configuration file when it is created for unplug/plug process*/
  SAMPLE_USER_CONFIG_UNPLUG("autoupgrade/templates/config/user_config_unplug.properties"),

  /* Content to copy in the user configuration file when it is created for Non-CDB to PDB conversion process*/
  SAMPLE_USER_CONFIG_NONCDB("autoupgrade/templates/config/user_config_noncdbtopdb.properties");

  /** value stored as path*/
  final private String val;

  /**
   * private constructor
   * @param val String
   */
  private CfgPath(final String val) {
    this.val = val;
  }

  /**
   * return the current value
   * @return the path
   */
  public String val() {
    return this.val;
  }
}
