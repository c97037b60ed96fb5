package oracle.upgrade.autoupgrade.config;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * The tool settings.
 *
 */
public final class Settings implements Serializable {
    
    /** Serial version UID for this class. */
    private static final long serialVersionUID = 7653669276987958848L;

    /** The language instance. */
    private final Language lang = Language.getInstance();

    /** The logger instance. */
    private transient UpgLogger logger;
    
    /** The global log file. */
    private final String autoUpgLogs;
    
    /** The configuration file path. */
    private final String configFilePath;

    /** If we are running in console mode. */
    private boolean console;
    
    /** The deployment mode. */
    private final DeployMode depMode;
    
    /** Fast deploy mode. */
    private final boolean useFastDeploy;

    /** If this is the first execution. */
    private transient boolean firstExecution;
    
    /**
     * The build information. It is a map
     * in which you will find -version, -hash and -date
     * attributes.
     */
    private final Map<String, String> build;
    
    /** Debug mode. */
    private final boolean debug;
    

    /** The zip. */
    private final boolean zip;
    
    /** The sid that's used if -zip is being run. */
    private final List<String> sid;
    
    /** A list with all configuration entries. */
    private final List<UpgradeConfig> dbs;

    /** The system parameters. */
    private final Map<SysParameter, String> sysParams;
    
    /** If true, restore any result on failure. */
    private final boolean restoreOnFail;

    /** If AutoUpgrade should handle the deployment. */
    private final boolean deploy;
    
    /** The settings base name. */
    private final String configFilesBase;
    
    /** The logs base. */
    private final String glbLogsBase;
    
    /** The state file. */
    private final String stateFile;
    
    /** The action users can define before AutoUpgrade runs. */
    private final UserAction beforeAction;

    /** The action users can define after AutoUpgrade runs. */
    private final UserAction afterAction;

    /** The user configuration checksum. */
    private final String userConfigChecksum;

    /** The internal configuration checksum. */
    private final String internalConfigChecksum;

    /** The directory to search for sql files. */
    private final String sqlFileDir;
    
    /** The start time. */
    private final LocalDateTime auStartTime;
    
    /** The hostname. */
    private final String hostname;
    
    /** Settings instance. */
    private static Settings settings = null;

    /** If before-actions that are closer to runModes has been executed. */
    private boolean globalBeforeActionExecuted = false;

    /** If after-actions that are closer to runMode has been executed. */
    private boolean globalAfterActionExecuted = false;

    /** A list with system restore jobs. */
    private final List<Integer> systemRestores = new ArrayList<>();

    /** If the deploy monitor is used. */
    private final boolean useMonitor = Boolean.TRUE;

    @Override
    public String toString() {
        
        return "Initialized";
    }


    /**
     * Constructor with settings builder.
     * @param builder settings builder.
     */
    Settings(SettingsBuilder builder) {
        
        this.logger = builder.getLogger();
        this.autoUpgLogs = builder.getAutoUpgLogs();
        this.configFilePath = builder.getConfigFilePath();

        this.console = builder.isConsole();
        this.depMode = builder.getDepMode();
        this.useFastDeploy = builder.useFastDeploy();
        this.firstExecution = builder.isFirstExecution();
        this.build = builder.getBuild();
        this.debug = builder.isDebug();
        this.dbs = builder.getDbs();
        this.sysParams = builder.getSysParams();
        this.restoreOnFail = builder.isRestoreOnFail();
        this.deploy = builder.isDeploy();
        this.configFilesBase = builder.getConfigFilesBase();
        this.stateFile = builder.getStateFile();
        this.beforeAction = builder.getBeforeAction();
        this.afterAction = builder.getAfterAction();
        this.userConfigChecksum = builder.getUserConfigChecksum();
        this.internalConfigChecksum = builder.getInternalConfigChecksum();
        this.glbLogsBase = builder.getGlobalLogsBase();
        this.zip = builder.isZip();
        this.sid = builder.getSID();
        this.sqlFileDir = builder.getSqlFileDir();
        this.auStartTime = builder.getAuStartTime();
        this.hostname = builder.getHostname();
        
    }
    
    // ----------------------------------
    //  Basic instance
    // ----------------------------------
    
    /**
     * Returns the settings instance.
     * @return settings instance.
     * @throws IllegalStateException if settings have not been set yet.
     */
    public static Settings getInstance() {
        if (settings == null)
            throw new IllegalStateException();
        return settings;
    }
    
    /**
     * Sets the settings instance.
     * @param iSettings settings instance.
     */
    public static void setInstance(Settings iSettings) {
        settings = Objects.requireNonNull(iSettings);
    }
    
    /**
     * Finds the upgrade config instance for an entry.
     * @param sid entry name.
     * @return upgrade config instance.
     * @throws IllegalArgumentException if no entry matches.
     */
    public UpgradeConfig findUpgradeConfigFromSID(String sid) {
    
        
        for (UpgradeConfig uc : this.dbs) {
            if (uc.getSID().equalsIgnoreCase(sid))
                return uc;
        }
        
        logger.error(lang.entxt("SETTINGS_NO_UC", sid));
        throw new IllegalArgumentException(sid);
    }
    
    // --------------------------------------------------------------
    //  GETTERS
    // --------------------------------------------------------------
    
    

    /**
     * Returns the active and unique autoupgrade log file.
     * @return autoupgrade log file.
     */
    public String getAutoUpgLogs() {
        return autoUpgLogs;
    }

    /**
     * Returns the configuration file path.
     * @return configuration file.
     */
    public String getConfigFilePath() {
        return configFilePath;
    }

    /**
     * Returns true if AutoUpgrade is running in console mode.
     * @return console mode.
     */
    public boolean isConsole() {
        return console;
    }

    /**
     * Returns the deployment mode.
     * @return deployment mode.
     */
    public DeployMode getDepMode() {
        return depMode;
    }

    /**
     * If it is running in fast deploy mode.
     * @return true when running on fast upgrade mode.
     */
    public boolean useFastDeploy() {
        return useFastDeploy;
    }

    /**
     * Returns true when this is your first execution.
     * @return first execution. 
     */
    public boolean isFirstExecution() {
        return firstExecution;
    }

    /**
     * Returns the build for this run.
     * @return build.
     */
    public Map<String, String> getBuild() {
        return build;
    }

    /**
     * If we enabled debug mode.
     * @return debug mode.
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * A list with all the SID entries to be deployed.
     * @return a list with all the SID entries to be deployed.
     */
    public List<UpgradeConfig> getUpgradeConfigEntries() {
        return dbs;
    }

    /**
     * Returns the selected system param.
     * @param parameter the system param key.
     * @return value.  
     */
    public String sysParam(SysParameter parameter) {

        return sysParams.get(parameter);

    }

    /**
     * Returns a system parameter as an integer.
     * @param parameter system parameter.
     * @return integer value.
     */
    public int sysIntParam(SysParameter parameter) {
        
        return Integer.parseInt(sysParam(parameter));
    }

    /**
     * If any result should be cleaned on a failure.
     * @return value.
     */
    public boolean isRestoreOnFail() {
        return restoreOnFail;
    }

    /**
     * The default autoupgrade logger.
     * @return logger instance.
     */
    public UpgLogger getLogger() {
        return logger;
    }

    /**
     * If AutoUpgrade will handle the deployment.
     * @return if AutoUpgrade will handle the deployment.
     */
    public boolean isDeploy() {
        return deploy;
    }

    /**
     * The base file where configuration files will be saved.
     * @return base file name.
     */
    public String getConfigFilesBase() {
        return configFilesBase;
    }

    /**
     * Returns the logs base.
     * @return logs base.
     */
    public String getGlobalLogsBase() {
        return this.glbLogsBase;
    }

    /**
     * Returns the state file for this deployment.
     * @return state file
     */
    public String getStateFile() {
        return stateFile;
    }

    /**
     * We need to set a new logger.
     * @param logger logger instance.
     */
    public void setLogger(UpgLogger logger) {
        this.logger = logger;
    }


    /**
     * We need to set up if this entry is the first execution.
     * @param firstExecution first execution.
     */
    public void setFirstExecution(boolean firstExecution) {
        this.firstExecution = firstExecution;
    }


    /**
     * The user action that should run before AutoUpgrade starts.
     * @return a user action or null.
     */
    public UserAction getBeforeAction() {
        return beforeAction;
    }


    /**
     * The user action that should run after AutoUpgrade exits.
     * @return a user action or null.
     */
    public UserAction getAfterAction() {
        return afterAction;
    }


    /**
     * The checksum for the user configuration file. It is an internal state
     * checksum to keep track of the deployment.
     * @return checksum.
     */
    public String getUserConfigChecksum() {
        return userConfigChecksum;
    }

    /**
     * The internal configuration file checksum. It
     * has the same purpose as the one used to check the
     * user configuration file.
     * @return internal configuration file checksum.
     */
    public String getInternalConfigChecksum() {
        return this.internalConfigChecksum;
    }

    /**
     * True when running in -zip mode..
     * @return zip mode.
     */
    public boolean isZip() {
        return zip;
    }

    /**
     * Returns a SID for when you are in zip mode.
     * @return SID.
     */
    public List<String> getSID() {
        return sid;
    }


    /**
     * The directory where fixups can be found.
     * @return directory.
     */
    public String getSqlFileDir() {
        return sqlFileDir;
    }

    /**
     * Changes the console mode.
     * @param console console mode.
     */
    public void setConsole(boolean console) {
        this.console = console;
    }


    /**
     * Returns the hostname.
     * @return hostname.
     */
    public String getHostname() {
        return hostname;
    }


    /**
     * Returns the start time of AutoUpgrade.
     * @return start time.
     */
    public LocalDateTime getAuStartTime() {
        return auStartTime;
    }


    /**
     * If we have executed global before actions.
     * @return global before actions have been executed.
     */
    public boolean isGlobalBeforeActionExecuted() {
        return globalBeforeActionExecuted;
    }


    /**
     * Sets the global before actions executed.
     * @param globalBeforeActionExecuted global before action executed.
     */
    public void setGlobalBeforeActionExecuted(boolean globalBeforeActionExecuted) {
        this.globalBeforeActionExecuted = globalBeforeActionExecuted;
    }


    /**
     * If we have executed global after actions.
     * @return global after actions have been executed.
     */
    public boolean isGlobalAfterActionExecuted() {
        return globalAfterActionExecuted;
    }


    /**
     * Sets the global after actions executed.
     * @param globalAfterActionExecuted global after action executed.
     */
    public void setGlobalAfterActionExecuted(boolean globalAfterActionExecuted) {
        this.globalAfterActionExecuted = globalAfterActionExecuted;
    }


    /**
     * Setup restore jobs.
     * @param systemRestores list of jobs.
     */
    public void setRestoreJobs(List<String> systemRestores) {

        this.systemRestores.clear();
        this.systemRestores.addAll(systemRestores
                .stream()
                .map(Integer::valueOf)
                .collect(Collectors.toList())
        );
        
        
    }


    /**
     * Returns if this is a restore system background run.
     * @return restore system background run.
     */
    public boolean isSystemRestore() {
        return this.systemRestores.size() > 0;
    }


    /**
     * Returns a list with all restorePoint jobs.
     * @return a list with all restorePoint jobs.
     */
    public List<Integer> systemRestoreJobs() {
        return this.systemRestores;
    }
    
    
    /**
     * The monitor type.
     */
    public enum MonitorType {
        DEPLOY,
        RESTORE,
        NONE
    }

    /**
     * Returns the monitor type.
     * @return the monitor type.
     */
    public MonitorType getMonitorType() {
        // If it is a restore, we got the right system
        if (this.isSystemRestore())
            return MonitorType.RESTORE;
        
        if (this.useMonitor)
            return MonitorType.DEPLOY;
        
        return MonitorType.NONE;
    }
    
}
