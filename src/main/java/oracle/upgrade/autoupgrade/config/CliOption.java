/*
 * Maps each command line option to the literal name used to declare it, returned by val; for
 * example ZIP_DESTINATION is given as -d.
 */
package oracle.upgrade.autoupgrade.config;

public enum CliOption {

	SETTINGS("settings"),
	CONFIG("config"),
	CONFIG_VALUES("config_values"),
	PREUPGRADE("preupgrade"),
	HELP("help"),
	MODE("mode"),
	VERSION("version"),
	DEBUG("debug"),
	RESTORE_ON_FAIL("restore_on_fail"),
	NO_CONSOLE("noconsole"),
	CONSOLE("console"),
	CREATE_SAMPLE("create_sample_file"),
	CLEAR_RECOVERY_DATA("clear_recovery_data"),
	ZIP("zip"),
	SID("sid"),
	ZIP_DESTINATION("d"),
	SYSTEM_RESTORE("restore"),
	JOBS("jobs"),
	ERROR_CODE("error_code");
	

	private final String val;

	/**
	 * @return the val
	 */
	public final String val() {
		return this.val;
	}

	/**
	 * @param name
	 */
	private CliOption(final String name) {
		this.val = name;
	}
	
}
