package oracle.upgrade.autoupgrade.config;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * Settings builder. AutoUpgrade receives a set
 * of attributes while running. These are stored and converted
 * into a single unmodifiable instance. This class
 * makes such task easier.
 *
 */
public final class SettingsBuilder {
	
	/** The autoupgrade logger. It is used while printing logs. */
	private UpgLogger logger = null;

	/** The autoupgrade logs. */
	private String autoUpgLogs = null;
	
	/** The configuration file path. */
	private String configFilePath = null;
	
	/** The settings file path. */
	private String settingsFilePath = null;

	/** If we have a console available. */
	private boolean console = false;

	/** The deployment mode. */
	private DeployMode depMode = null;
	
	/** Fast deploy mode. */
	private boolean useFastDeploy = false;

	/** If this is the first execution. */
	private boolean isFirstExecution = false; 

	/**
	 * The build information. It is a map
	 * in which you will find -version, -hash and -date
	 * attributes.
	 */
	private Map<String, String> build = null;

	/** Debug mode. */
	private boolean debug = false;
	
	/** The list of entries. */
	private List<UpgradeConfig> dbs = null;

	/** The system parameters. */
	private final Map<SysParameter, String> sysParams = new HashMap<>();

	/** If anything should be restored on failure. */
	private boolean restoreOnFail = false;
	
	/** If AutoUpgrade should deploy. */
	private boolean deploy = false;
	
	/** The default upgrade base. */
	private String configFilesBase = null;
	
	/** The state file location. */
	private String stateFile = null;
	
	/** The before action. */
	private UserAction beforeAction = null;
	
	/** The after action. */
	private UserAction afterAction = null;
	
	/** The checksum of the user configuration file. */
	private String userConfigChecksum = null;

	/** The checksum of the internal configuration file. */
	private String internalConfigChecksum = null;

	/** The global logs base. */
	private String glbLogsBase = null;

	/** If -zip is being used. */
	private boolean zip = false;
	
	/** The sid used while running with -zip. */
	private List<String> sid = null;

	/** The destination to save the data. */
	private String zipDestination = null;
	
	/** The default location for sql fixups. */
	private String sqlFileDir = null;

	/** The start time of AutoUpgrade. */
	private LocalDateTime auStartTime = null;
	
	/** The hostname. */
	private String hostname = null;
	
	/** Default. */
	public SettingsBuilder() {
		super();
	}
	
	/**
	 * Create a set of settings. Returns an unmodifiable instance.
	 * @return settings object.
	 */
	public Settings create() {
	            
	    // When zip is not used, deploy depends on the mode
	    if (!this.zip) {
	    	
	        boolean isDeploy = this.depMode.equals(DeployMode.DEPLOY);
	        boolean isFixUps = this.depMode.equals(DeployMode.FIXUPS);
	        boolean isUpgrade = this.depMode.equals(DeployMode.UPGRADE);
	        boolean isPostFixUps = this.depMode.equals(DeployMode.POSTFIXUPS);
	        
	        this.deploy = isDeploy || isFixUps || isUpgrade || isPostFixUps;
	    }

		return new Settings(this);
	}

	// -------------------------------------------
	// SETTERS 
	// -------------------------------------------
	
	
	
	/**
	 * The autoupgrade log file.
	 * @param autoUpgLogs current autoupgrade log file.
	 * @return the settings builder.
	 */
	public SettingsBuilder setAutoUpgLogs(String autoUpgLogs) {
		
		this.autoUpgLogs = autoUpgLogs;
		return this;
	}
	
	
	/**
	 * The hostname.
	 * @param val hostname
	 * @return the settings builder.
	 */
	public SettingsBuilder hostname(String val) {
	    this.hostname = val;
	    return this;
	}


	/**
	 * The start time.
	 * @param val start time
	 * @return the settings builder.
	 */
	public SettingsBuilder startTime(LocalDateTime val) {
	    
	    this.auStartTime = val;
	    return this;
	}

    /**
     * The options file used for this run.
     * @param configFilesBase options file used for this run.
     * @return the settings builder.
     */
    public SettingsBuilder setConfigFilesBase(String configFilesBase) {
        this.configFilesBase = configFilesBase;
        return this;
    }

    /**
     * The checksum for the user configuration file.
     * @param checksum checksum.
     * @return the settings builder.
     */
    public SettingsBuilder setUserConfigChecksum(String checksum) {
        this.userConfigChecksum = checksum;
        return this;
    }

    /**
     * The checksum for the internal file.
     * @param checksum checksum.
     * @return the settings builder.
     */
    public SettingsBuilder setInternalConfigChecksum(String checksum) {
        this.internalConfigChecksum = checksum;
        return this;
    }

    /**
     * The global logs base for this deployment.
     * @param glbLogsBase global logs base for this deployment.
     * @return the settings builder.
     */
    public SettingsBuilder setGlobalLogsBase(String glbLogsBase) {
        this.glbLogsBase = glbLogsBase;
        return this;
    }

    /**
     * The state file.
     * @param stateFile state file.
     * @return the settings builder.
     */
    public SettingsBuilder setStateFile(String stateFile) {
        this.stateFile = stateFile;
        return this;
    }


	/**
	 * Sets the logger instance.
	 * @param logger logger instance.
	 * @return the settings builder.
	 */
	public SettingsBuilder setUpgLogger(UpgLogger logger) {

		this.logger = logger;
		return this;
	}

	/**
	 * Sets the configuration file.
	 * @param configFilePath configuration file.
	 * @return the settings builder.
	 */
	public SettingsBuilder setConfigFilePath(String configFilePath) {
		this.configFilePath = configFilePath;
		return this;
	}

	/**
	 * Sets the settings configuration file.
	 * @param settingsFilePath settings configuration file.
	 * @return the settings builder.
	 */
	public SettingsBuilder setSettingsFilePath(String settingsFilePath) {
		this.settingsFilePath = settingsFilePath;
		return this;
	}

	/**
	 * Enables or disables console.
	 * @param console console enabled
	 * @return the settings builder.
	 */
	public SettingsBuilder setConsole(boolean console) {
		this.console = console;
		return this;
	}

    /**
     * If -zip is being used.
     * @param zip zip enabled
     * @return the settings builder.
     */
	public SettingsBuilder setZip(boolean zip) {
		this.zip = zip;
		return this;
	}

	  /**
     * The SID for the entry in -zip mode.
     * @param sid sid 
     * @return the settings builder.
     */
	public SettingsBuilder setSID(List<String> sid) {

		this.sid = sid;
		return this;
	}

	/**
	 * The destination to save the file.
	 * @param zipDestination zip destination. 
	 * @return the settings builder.
	 */
	public SettingsBuilder setZipDestination(String zipDestination) {
		this.zipDestination = zipDestination;
		return this;
	}

	
	// -------------------------------------------
	// SETTERS. No special logic
	// -------------------------------------------
	
	/**
	 * Sets the deployment mode.
	 * @param depMode deployment mode.
	 * @return the settings builder.
	 */
	public SettingsBuilder setDepMode(DeployMode depMode) {
		this.depMode = depMode;
		return this;
	}
	
	/**
	 * If this is the first execution.
	 * @param isFirstExecution this is the first execution
	 * @return the settings builder.
	 */
	public SettingsBuilder setFirstExecution(boolean isFirstExecution) {
		this.isFirstExecution = isFirstExecution;
		return this;
	}
	
	/**
	 * Sets the build.
	 * @param build version,hash ad date
	 * @return the settings builder.
	 */
	public SettingsBuilder setBuild(Map<String, String> build) {
		this.build = build;
		return this;
	}
	
	/**
	 * Sets the debug information.
	 * @param debug debug info
	 * @return the settings builder.
	 */
	public SettingsBuilder setDebug(boolean debug) {
		this.debug = debug;
		return this;
	}
	
	/**
	 * Sets the list of databases.
	 * @param dbs a list with UpgradeConfig instances.
	 * @return the settings builder.
	 */
	public SettingsBuilder setDbs(List<UpgradeConfig> dbs) {
		this.dbs = dbs;
		return this;
	}

  /**
   * Add system params.
   * @param sysParams system params.
   * @return the settings builder.
   */
	public SettingsBuilder addSysParams(Map<SysParameter, String> sysParams) {
	    this.sysParams.putAll(sysParams);
	    return this;
	}

    /**
     * If AutoUpgrade will handle deploy.
     * @param deploy deploy flag.
     * @return the settings builder.
     */
    public SettingsBuilder setDeploy(boolean deploy) {
        this.deploy = deploy;
        return this;
    }

    /**
     * Set restoreOnFail property.
     * @param restoreOnFail the property.
     * @return the settings builder.
     */
    public SettingsBuilder setRestoreOnFail(boolean restoreOnFail) {
        this.restoreOnFail = restoreOnFail;
        return this;
    }


    /**
     * Sets an user after action.
     * @param afterAction user after action
     * @return the settings builder.
     */
    public SettingsBuilder setAfterAction(UserAction afterAction) {
        this.afterAction = afterAction;
        return this;
    }


    /**
     * Sets an user before action.
     * @param beforeAction user before action
     * @return the settings builder.
     */
    public SettingsBuilder setBeforeAction(UserAction beforeAction) {
        this.beforeAction = beforeAction;
        return this;
    }

    /**
     * The directory where we can find sql fixups.
     * @param sqlFileDir directory
     * @return the settings builder.
     */
    public SettingsBuilder setSqlFileDir(String sqlFileDir) {
        this.sqlFileDir = sqlFileDir;
        return this;
    }

    /**
     * Sets fast deploy mode.
     * @param useFastDeploy fast deploy mode.
     * @return the settings builder.
     */
	public SettingsBuilder setFastDeploy(boolean useFastDeploy) {
		
        this.useFastDeploy = useFastDeploy;
        return this;
	}
	
	// -------------------------------------------
	// GETTERS
	// -------------------------------------------
	
	/**
	 * Returns the UpgLogger instance.
	 * @return logger instance.
	 */
	public UpgLogger getLogger() {
		return logger;
	}

	/**
	 * Returns the autoupgrade log file.
	 * @return autoupgrade log file.
	 */
	public String getAutoUpgLogs() {
		return autoUpgLogs;
	}

	/**
	 * Returns the configuration file.
	 * @return the configuration file.
	 */
	public String getConfigFilePath() {
		return configFilePath;
	}

	/**
	 * Returns the settings configuration file.
	 * @return the settings configuration file.
	 */
	public String getSettingsFilePath() {
	    return this.settingsFilePath;
	}
	
	/**
	 * True when we have a console.
	 * @return console enabled.
	 */
	public boolean isConsole() {
		return console;
	}

    /**
     * If -zip is being used.
     * @return zip enabled
     */
    public boolean isZip() {
        return this.zip;
    }

    /**
     * Returns the SIDs 
     * @return SIDs.
     */
    public List<String> getSID() {
        return this.sid;
    }

    /**
     * Returns the destination to save the zip.
     * @return the destination to save the zip.
     */
	public String getZipDestination() {
		return zipDestination;
	}

	/**
	 * Returns the deployment mode.
	 * @return deployment mode in place.
	 */
	public DeployMode getDepMode() {
		return depMode;
	}
	
	/**
     * If fast deploy mode is used.
     * @return boolean value.
     */
    public boolean useFastDeploy() {
        return useFastDeploy;
    }
    
	
	/**
	 * When true, this is the first run.
	 * @return true in the first execution.
	 */
	public boolean isFirstExecution() {
		return isFirstExecution;
	}
	

	/**
	 * Returns build information.
	 * @return build information.
	 */
	public Map<String, String> getBuild() {
		return build;
	}

	/**
	 * True when debug mode is being used.
	 * @return the debug mode.
	 */
	public boolean isDebug() {
		return debug;
	}


	/**
	 * Returns a list of upgrade entries.
	 * @return list of upgrade entries.
	 */
	public List<UpgradeConfig> getDbs() {
		return dbs;
	}


    /**
     * Returns the system parameters.
     * @return system parameters.
     */
    public Map<SysParameter, String> getSysParams() {

            return sysParams;
    }


    /**
     * Returns true when anything should be restored on failure.
     * @return true when anything should be restored on failure.
     */
    public boolean isRestoreOnFail() {
        return restoreOnFail;
    }

    /**
     * If AutoUpgrade should deploy.
     * @return true if AutoUpgrade should deploy.
     */
    public boolean isDeploy() {
        return deploy;
    }
    
    /**
    * The options file used for this deployment.
    * @return options file.
    */
    public String getConfigFilesBase() {
        return configFilesBase;
    }
    
    /**
     * Returns the state file location.
     * @return state file location.
     */
    public String getStateFile() {
        return stateFile;
    }

    /**
     * Returns the before action defined by the user.
     * @return before action.
     */
    public UserAction getBeforeAction() {
        return beforeAction;
    }


    /**
     * Returns the after action defined by the user.
     * @return after action.
     */
    public UserAction getAfterAction() {
        return afterAction;
    }
    
    /**
     * The checksum of the user configuration file.
     * @return checksum.
     */
    public String getUserConfigChecksum() {
        return userConfigChecksum;
    }

    /**
     * The checksum of the internal configuration file.
     * @return checksum.
     */
    public String getInternalConfigChecksum() {
        return internalConfigChecksum;
    }
    
    /**
     * Returns the base for the autoupgrade log files.
     * @return the base for the autoupgrade log files.
     */
    public String getGlobalLogsBase() {
        return this.glbLogsBase;
    }

    /**
     * The default directory for the sql fixups.
     * @return the default directory for the sql fixups.
     */
    public String getSqlFileDir() {
        return sqlFileDir;
    }

    /**
     * The start time of AutoUpgrade.
     * @return start time.
     */
    public LocalDateTime getAuStartTime() {
        return auStartTime;
    }

    /**
     * The hostname.
     * @return the hostname.
     */
    public String getHostname() {
        return hostname;
    }
}
