/*
 * Holds, as shared constants, the definition of each configuration file key that is checked. Each
 * constant is built by a ConfigParameter factory that fixes its key and, where one is passed, its
 * default value. The factory used sets the key's kind: global, local, nested local, overridable or
 * non-inherited, and for most kinds whether it is required. The private constructor means the
 * class is only used through these static fields.
 */
package oracle.upgrade.autoupgrade.config;

import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;

/**
 * ConfigParameters class
 * It will hold all parameters that we verify in user Configuration file
 */
public class ConfigParameters {

	/**
	 * Never instantiated; the constants are reached statically.
	 */
	private ConfigParameters() { }

	/**
	 * The required global key is built with no default value, unlike the optional global
	 * upgradexml, which defaults to "YES".
	 */
	public static final ConfigParameter autoUpgLogDir = ConfigParameter.newRequiredGlobalParameter("autoupg_log_dir");
	public static final ConfigParameter upgradeXML = ConfigParameter.newOptionalGlobalParameter("upgradexml", "YES");
	/**
	 * Required local keys still carry a default: "N/A" for sid and source_home, "localhost" for
	 * upgrade_node.
	 */
	public static final ConfigParameter sid = ConfigParameter.newRequiredLocalParameter("sid", "N/A");
	public static final ConfigParameter sourceHome = ConfigParameter.newRequiredLocalParameter("source_home", "N/A");
	public static final ConfigParameter upgradeNode = ConfigParameter.newRequiredLocalParameter("upgrade_node", "localhost");
	public static final ConfigParameter logsDirectory = ConfigParameter.newOptionalLocalParameter("log_dir", "N/A");
	public static final ConfigParameter tune_setting = ConfigParameter.newOptionalLocalParameter("tune_setting", "N/A");
	/**
	 * start_time defaults to "NOW", one of the few optional local keys whose default is not "N/A".
	 */
	public static final ConfigParameter startTime = ConfigParameter.newOptionalLocalParameter("start_time", "NOW");
	public static final ConfigParameter pdbs = ConfigParameter.newOptionalLocalParameter("pdbs", "N/A");
	public static final ConfigParameter exclusion_list = ConfigParameter.newOptionalLocalParameter("exclusion_list", "N/A");
	public static final ConfigParameter checkList = ConfigParameter.newOptionalLocalParameter("checklist", "N/A");
	public static final ConfigParameter sourceTnsAdminDir = ConfigParameter.newOptionalLocalParameter("source_tns_admin_dir", "N/A");
	public static final ConfigParameter targetTnsAdminDir = ConfigParameter.newOptionalLocalParameter("target_tns_admin_dir", "N/A");
	public static final ConfigParameter sourceLdapAdminDir = ConfigParameter.newOptionalLocalParameter("source_ldap_admin_dir", "N/A");
	public static final ConfigParameter targetLdapAdminDir = ConfigParameter.newOptionalLocalParameter("target_ldap_admin_dir", "N/A");
	/**
	 * run_utlrp and timezone_upg default to "YES", while skip_tde_key_import defaults to "NO".
	 */
	public static final ConfigParameter runUtlrp = ConfigParameter.newOptionalLocalParameter("run_utlrp", "YES");
	public static final ConfigParameter timezoneUpg = ConfigParameter.newOptionalLocalParameter("timezone_upg", "YES");
	public static final ConfigParameter env = ConfigParameter.newOptionalLocalParameter("env", "N/A");
	public static final ConfigParameter targetCdb = ConfigParameter.newOptionalLocalParameter("target_cdb", "N/A");
	/**
	 * target_pdb_name, target_pdb_copy_option and source_dblink are built with the nested local
	 * factory, unlike the other local keys.
	 */
	public static final ConfigParameter targetPdbName = ConfigParameter.newOptionalLocalNestedParameter("target_pdb_name", "N/A");
	public static final ConfigParameter targetPdbCopyOption = ConfigParameter.newOptionalLocalNestedParameter("target_pdb_copy_option", "N/A");
	public static final ConfigParameter revertBeforeAction = ConfigParameter.newOptionalLocalParameter("revert_before_action", "N/A");
	public static final ConfigParameter revertAfterAction = ConfigParameter.newOptionalLocalParameter("revert_after_action", "N/A");
	public static final ConfigParameter sourceDbLink = ConfigParameter.newOptionalLocalNestedParameter("source_dblink", "N/A");
	public static final ConfigParameter sourceNonCDBs = ConfigParameter.newOptionalLocalParameter("source_noncdbs", "N/A");
	public static final ConfigParameter skipTdeKeyImport = ConfigParameter.newOptionalLocalParameter("skip_tde_key_import", "NO");
	public static final ConfigParameter dropWindowsSourceService = ConfigParameter.newOptionalLocalParameter("drop_win_src_service", "N/A");

	/**
	 * Start of the overridable keys; target_home is required and is given no default.
	 */
	public static final ConfigParameter targetHome = ConfigParameter.newRequiredOverridableParameter("target_home");
	/**
	 * target_version and target_base pass an extra true to the required overridable factory; its
	 * effect is decided inside ConfigParameter.
	 */
	public static final ConfigParameter targetVersion = ConfigParameter.newRequiredOverridableParameter("target_version", true);
	public static final ConfigParameter targetBase = ConfigParameter.newRequiredOverridableParameter("target_base", true);
	public static final ConfigParameter removeUnderscoreParameters = ConfigParameter.newOptionalOverridableParameter("remove_underscore_parameters", "NO");
	public static final ConfigParameter restoration = ConfigParameter.newOptionalOverridableParameter("restoration", "YES");
	public static final ConfigParameter raiseCompatible = ConfigParameter.newOptionalOverridableParameter("raise_compatible", "NO");
	public static final ConfigParameter dropGRPAfterUpgrade = ConfigParameter.newOptionalOverridableParameter("drop_grp_after_upgrade", "NO");
	public static final ConfigParameter enableLocalUndo = ConfigParameter.newOptionalOverridableParameter("enable_local_undo", "NO");
	public static final ConfigParameter catctlOptions = ConfigParameter.newOptionalOverridableParameter("catctl_options", "N/A");
	public static final ConfigParameter deferStandbyLogShipping = ConfigParameter.newOptionalOverridableParameter("defer_standby_log_shipping", "NO");
	/**
	 * The default is the enum constant's name, so manage_network_files defaults to the string
	 * "FULL".
	 */
	public static final ConfigParameter manageNetworkFiles = ConfigParameter.newOptionalOverridableParameter("manage_network_files", NetworkFileOption.FULL.name());

	/**
	 * Non-inherited keys take only a key name; none of the six is given a default value.
	 */
	public static final ConfigParameter delDuringUpg = ConfigParameter.newOptionalNonInheritedParameter("del_during_upgrade_pfile");
	public static final ConfigParameter addDuringUpg = ConfigParameter.newOptionalNonInheritedParameter("add_during_upgrade_pfile");
	public static final ConfigParameter delAfterUpg = ConfigParameter.newOptionalNonInheritedParameter("del_after_upgrade_pfile");
	public static final ConfigParameter addAfterUpg = ConfigParameter.newOptionalNonInheritedParameter("add_after_upgrade_pfile");
	public static final ConfigParameter beforeAction = ConfigParameter.newOptionalNonInheritedParameter("before_action");
	public static final ConfigParameter afterAction = ConfigParameter.newOptionalNonInheritedParameter("after_action");
}
