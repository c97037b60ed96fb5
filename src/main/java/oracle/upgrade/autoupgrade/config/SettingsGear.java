/*
 * Holds the settings and run state for one execution in mutable fields: command-line options,
 * deploy mode, log and config directories, config checksums, the lock file and its handle, parsed
 * upgrade configs keyed by string, per-prefix builders and validators, and lists of jobs to
 * restore or remove. Callers fill it through setters and read it back through getters. Most
 * reference fields start null, so anything that reads them depends on an earlier setter call. The
 * few fields with final initializers are created eagerly, and the two job lists only grow. Beyond
 * plain storage, the class renders a partial dump, interprets the preupgrade string for CDB$ROOT
 * exclusion, and couples fast deployment to the deploy mode.
 */
package oracle.upgrade.autoupgrade.config;

import java.nio.channels.FileLock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.PreupgradeOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.UserAction;

import org.apache.commons.cli.CommandLine;

/**
 * Has no explicit constructor, so every field starts from its declared initializer; the restore
 * and removal lists, the user-action map and the validator map exist from construction and are
 * never replaced.
 */
public final class SettingsGear {

    private boolean debug = false;

    private DeployMode deployMode = null;

    private boolean useFastDeploy = false;

    private boolean console = true;

    private boolean restoreOnFail = false;

    private CommandLine options = null;

    private Map<String, String> buildInfo = null;

    private boolean disableRecovery = false;

    private boolean zip = false;

    private List<String> sid = null;

    private String zipDestination = null;

    private String logsBase = null;
    private String configFilesBase = null;
    private String glbLogsBase = null;

    /**
     * Tracked apart from glbLogsBase; setting the directory does not flip this flag, so callers
     * must keep the two in step themselves.
     */
    private boolean globalLogDirSet = false;

    private String userConfigFile = null;

    private FileParser configFileParser = null;

    private String internalConfigFile = null;

    private String stateFile = null;

    private String configValues = null;

    private String preupgrade = null;

    private UpgLogger logger = null;

    /**
     * Starts true and changes only through setFirstExecution.
     */
    private boolean firstExecution = true;

    private String userConfigChecksum = null;
    private String internalConfigChecksum = null;

    /**
     * Captured once when the instance is constructed, so getAuStartTime reports object creation
     * time, not when any later step starts.
     */
    private final LocalDateTime auStart = LocalDateTime.now();

    private String hostname = null;

    /**
     * Final and created eagerly, so addUserAction works without any setter call first.
     */
    private final Map<ConfigParameter, UserAction> userActions = new HashMap<>();

    /**
     * rawSettings, fatalErrors and upgradeConfigs stay null until their setters run.
     */
    private Map<SysParameter, String> rawSettings = null;

    private List<String> fatalErrors = null;

    private Map<String, UpgradeConfig> upgradeConfigs = null;

    private FileLock fileLock;

    private String lockFile = null;

    private String sqlFileDir;

    private Map<String, UpgradeConfigBuilder> prefixesMap;

    /**
     * Filled only through addValidatorToMap and read through getValidator, which throws for
     * prefixes never added.
     */
    private final Map<String, SourceDBValidator> dbValidatorMap = new HashMap<>();

    private List<String> prefixes;

    /**
     * Final and only appended to by setSystemRestores, so entries from every call accumulate for
     * the life of the object.
     */
    private final List<String> systemRestores = new ArrayList<>();

    /**
     * Same append-only handling as systemRestores, through setRemoveJobs.
     */
    private final List<String> jobsToRemove = new ArrayList<>();
    
    /**
     * Emits one "name value" line per entry, each ended by Constants.NEW_LINE. debug, console,
     * restoreOnFail and zip always appear; the other entries appear only when non-null. For
     * example, with default fields the output is "debug false", "console true", "restoreOnFail
     * false" and "zip false" on four lines. Many fields, such as zipDestination, glbLogsBase and
     * the checksums, are never printed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("debug").append(" ").append(debug).append(Constants.NEW_LINE);
        // deployMode starts null, so it is printed only after setDeployMode or setFastDeploy.
        if (deployMode != null) {
            sb.append("deployMode").append(" ").append(deployMode.name()).append(Constants.NEW_LINE);
        }
        sb.append("console").append(" ").append(console).append(Constants.NEW_LINE);
        sb.append("restoreOnFail").append(" ").append(restoreOnFail).append(Constants.NEW_LINE);

        if (logsBase != null) {
            sb.append("logsBase").append(" ").append(logsBase).append(Constants.NEW_LINE);
        }
        if (configFilesBase != null) {
            sb.append("configFilesBase").append(" ").append(configFilesBase).append(Constants.NEW_LINE);
        }

        if (userConfigFile != null) {
            sb.append("userConfigFile").append(" ").append(userConfigFile).append(Constants.NEW_LINE);
        }
        if (internalConfigFile != null) {
            sb.append("internalConfigFile").append(" ").append(internalConfigFile).append(Constants.NEW_LINE);
        }

        if (options != null) {
            // Lists the parsed Option objects through Arrays.toString, so each entry's text comes
            // from Option.toString rather than from the raw arguments.
            sb.append("optionsList").append(" ").append(Arrays.toString(options.getOptions())).append(Constants.NEW_LINE);
        }

        sb.append("zip").append(" ").append(zip).append(Constants.NEW_LINE);

        if (sid != null) {
            sb.append("sid").append(" ").append(sid).append(Constants.NEW_LINE);
        }
        if (configValues != null) {
            // Printed under the key "config_values", unlike the camel-case keys used for the other
            // entries.
            sb.append("config_values").append(" ").append(configValues).append(Constants.NEW_LINE);
        }
        if (preupgrade != null) {
            sb.append("preupgrade").append(" ").append(preupgrade).append(Constants.NEW_LINE);
        }

        return sb.toString();
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public DeployMode getDeployMode() {
        return deployMode;
    }

    public void setDeployMode(DeployMode deployMode) {
        this.deployMode = deployMode;
    }

    public boolean isZip() {
        return zip;
    }

    public void setZip(boolean zip) {
        this.zip = zip;
    }

    public void setConfigValues(String configValues) {
        this.configValues = configValues;
    }

    public void setPreupgrade(String preupgrade) {
        this.preupgrade = preupgrade;
    }

    public List<String> getSID() {
        return sid;
    }

    public void setSID(List<String> sid) {
        this.sid = sid;
    }

    public void setZipDestination(String zipDestination) {
        this.zipDestination = zipDestination;
    }

    public String getZipDestination() {
        return zipDestination;
    }

    public String getConfigValues() {
        return configValues;
    }

    public String getPreupgrade() {
        return preupgrade;
    }

    public boolean isConsole() {
        return console;
    }

    public void setConsole(boolean console) {
        this.console = console;
    }

    public boolean isRestoreOnFail() {
        return restoreOnFail;
    }

    public void setRestoreOnFail(boolean restoreOnFail) {
        this.restoreOnFail = restoreOnFail;
    }

    public String getInternalConfigFile() {
        return internalConfigFile;
    }

    public void setInternalConfigFile(String internalConfigFile) {
        this.internalConfigFile = internalConfigFile;
    }

    public String getUserConfigFile() {
        return userConfigFile;
    }

    public void setUserConfigFile(String userConfigFile) {
        this.userConfigFile = userConfigFile;
    }

    public FileParser getConfigFileParser() {
        return configFileParser;
    }

    public void setConfigFileParser(FileParser configFileParser) {
        this.configFileParser = configFileParser;
    }

    public CommandLine getOptionsList() {
        return options;
    }

    public void setOptionsList(CommandLine options) {
        this.options = options;
    }

    public String getGlobalLogsBase() {
        return glbLogsBase;
    }

    public void setGlobalLogsBase(String glbLogsBase) {
        this.glbLogsBase = glbLogsBase;
    }

    public String getLogsBase() {
        return logsBase;
    }

    public void setLogsBase(String logsBase) {
        this.logsBase = logsBase;
    }

    public String getConfigFilesBase() {
        return configFilesBase;
    }

    public void setConfigFilesBase(String configFilesBase) {
        this.configFilesBase = configFilesBase;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public void setLogger(UpgLogger logger) {
        this.logger = logger;
    }

    public Map<SysParameter, String> getRawSettings() {
        return rawSettings;
    }

    public void setRawSettings(Map<SysParameter, String> rawSettings) {
        this.rawSettings = rawSettings;
    }

    /**
     * Copies the map values into a new list, so adding to or removing from the result leaves the
     * map unchanged. The order follows the map's iteration order. It throws NullPointerException
     * if setUpgradeConfigs has not been called.
     */
    public List<UpgradeConfig> getUpgradeConfigs() {
        return new ArrayList<>(upgradeConfigs.values());
    }

    /**
     * Returns the stored map itself, so changes made through it are seen by getUpgradeConfigs.
     */
    public Map<String, UpgradeConfig> getUpgradeConfigMap() {
        return upgradeConfigs;
    }

    public void setUpgradeConfigs(Map<String, UpgradeConfig> upgradeConfigs) {
        this.upgradeConfigs = upgradeConfigs;
    }

    public Map<String, String> getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(Map<String, String> buildInfo) {
        this.buildInfo = buildInfo;
    }

    public void setUpgFatalErrors(List<String> fatalErrors) {
        this.fatalErrors = fatalErrors;
    }

    public List<String> getUpgFatalErrors() {
        return fatalErrors;
    }

    public boolean isFirstExecution() {
        return firstExecution;
    }

    public void setFirstExecution(boolean firstExecution) {
        this.firstExecution = firstExecution;
    }
    
    public void setStateFile(String stateFile) {
        this.stateFile = stateFile;
    }
    
    public String getStateFile() {
        return this.stateFile;
    }
    
    /**
     * Returns the live map, so callers can change the stored actions directly.
     */
    public Map<ConfigParameter, UserAction> getUserActions() {
        return userActions;
    }
    
    /**
     * A second action for the same ConfigParameter replaces the first, as HashMap.put does.
     */
    public void addUserAction(ConfigParameter param, UserAction userAction) {
        userActions.put(param, userAction);
    }

    /**
     * This function scans the "preupgrade" setting and determines whether it excludes
     * CDB$ROOT, either through an exclusion list containing CDB$ROOT or through an
     * inclusion list not containing it.
     * @return true if the preupgrade parameter excludes CDB$ROOT, false otherwise.
     */
    public boolean isPreupgradeExcludeCDBROOT() {
        // With no preupgrade value, nothing is excluded and the result is false.
        if (this.getPreupgrade() == null) {
            return false;
        }
        boolean preupgrade_has_exclusion_with_CDBROOT = false;
        boolean preupgrade_has_inclusion_without_CDBROOT = false;

        // Each comma-separated piece is trimmed and tested on its own.
        String[] params = this.getPreupgrade().split(",");
        for (String param : params) {
            param = param.trim();
            // The prefix test runs on a lower-cased copy, so it matches only when getVal returns
            // lower-case text. The CDB$ROOT test runs on an upper-cased copy, so any casing of the
            // name counts.
            if (param.toLowerCase().startsWith(PreupgradeOption.EXCLUSION_LIST.getVal())  &&
                    param.toUpperCase().contains("CDB$ROOT")) {
                // if we have an exclusion list and it contains
                // CDB$ROOT then we are excluding it.
                preupgrade_has_exclusion_with_CDBROOT = true;
            } else if (param.toLowerCase().startsWith(PreupgradeOption.INCLUSION_LIST.getVal()) &&
                    // if we have an inclusion list and we are NOT including CDB$ROOT
                    // then we are excluding it
                    !param.toUpperCase().contains("CDB$ROOT")) {
                preupgrade_has_inclusion_without_CDBROOT = true;
            }
        }
        // Either flag alone is enough to return true. For example, a piece that starts with the
        // inclusion prefix and names only other containers sets the second flag, even when no
        // exclusion list is given.
        return preupgrade_has_exclusion_with_CDBROOT ||
                preupgrade_has_inclusion_without_CDBROOT;
    }

    public void setFileLock(FileLock fileLock) {
        this.fileLock = fileLock;
    }

    public FileLock getFileLock() {
        return fileLock;
    }

    public void setLockFile(String lockFile) {
        this.lockFile = lockFile;
    }

    public String getLockFile() {
        return lockFile;
    }

    public void setSqlFileDir(String sqlFileDir){
        this.sqlFileDir=sqlFileDir;
    }

    public String getSqlFileDir(){
        return this.sqlFileDir;
    }

    public String getUserConfigChecksum() {
        return userConfigChecksum;
    }

    public void setUserConfigChecksum(String userConfigChecksum) {
        this.userConfigChecksum = userConfigChecksum;
    }

    public String getInternalConfigChecksum() {
        return internalConfigChecksum;
    }

    public void setInternalConfigChecksum(String internalConfigChecksum) {
        this.internalConfigChecksum = internalConfigChecksum;
    }

    public void setDisableRecovery(boolean disableRecovery) {
        this.disableRecovery = disableRecovery;
    }

    public boolean isDisableRecovery() {
        return disableRecovery;
    }

    /**
     * Arrays.asList gives a fixed-size list in the order shown. getAllParams hands it out
     * directly, so set() on it changes it for every caller, while add or remove throws
     * UnsupportedOperationException.
     */
    private final List<ConfigParameter> allParams = Arrays.asList(new ConfigParameter[]{
            ConfigParameters.autoUpgLogDir,
            ConfigParameters.upgradeXML,
            ConfigParameters.sid,
            ConfigParameters.sourceHome,
            ConfigParameters.upgradeNode,
            ConfigParameters.startTime,
            ConfigParameters.pdbs,
            ConfigParameters.exclusion_list,
            ConfigParameters.checkList,
            ConfigParameters.sourceTnsAdminDir,
            ConfigParameters.targetTnsAdminDir,
            ConfigParameters.runUtlrp,
            ConfigParameters.tune_setting,
            ConfigParameters.timezoneUpg,
            ConfigParameters.env,
            ConfigParameters.targetCdb,
            ConfigParameters.targetPdbName,
            ConfigParameters.targetPdbCopyOption,
            ConfigParameters.revertAfterAction,
            ConfigParameters.revertBeforeAction,
            ConfigParameters.sourceDbLink,
            ConfigParameters.skipTdeKeyImport,
            ConfigParameters.dropWindowsSourceService,
            ConfigParameters.delDuringUpg,
            ConfigParameters.addDuringUpg,
            ConfigParameters.delAfterUpg,
            ConfigParameters.addAfterUpg,
            ConfigParameters.beforeAction,
            ConfigParameters.afterAction,
            ConfigParameters.targetHome,
            ConfigParameters.logsDirectory,
            ConfigParameters.targetVersion,
            ConfigParameters.targetBase,
            ConfigParameters.removeUnderscoreParameters,
            ConfigParameters.dropGRPAfterUpgrade,
            ConfigParameters.restoration,
            ConfigParameters.raiseCompatible,
            ConfigParameters.catctlOptions,
            ConfigParameters.enableLocalUndo,
            ConfigParameters.deferStandbyLogShipping,
            ConfigParameters.manageNetworkFiles
    });

    public List<ConfigParameter> getAllParams() {
        return allParams;
    }

    /**
     * The builder map and the dirty prefixes list are stored as given and stay null until set.
     */
    public void setBuilderMap(Map<String, UpgradeConfigBuilder> prefixesMap) {
        this.prefixesMap = prefixesMap;
    }

    /**
     * Registering a second validator under the same prefix replaces the first.
     */
    public void addValidatorToMap(final String prefix, final SourceDBValidator validator) {
        dbValidatorMap.put(prefix, validator);
    }

    /**
     * Uses containsKey rather than a null check, so a prefix added with a null validator returns
     * null. A prefix never added throws IllegalArgumentException whose message is the prefix
     * itself.
     */
    public SourceDBValidator getValidator(final String prefix) {
        if (dbValidatorMap.containsKey(prefix)) {
            return dbValidatorMap.get(prefix);
        } else {
            throw new IllegalArgumentException(prefix);
        }
    }

    public Map<String, UpgradeConfigBuilder> getBuilderMap() {
        return prefixesMap;
    }

    public void setDirtyPrefixes(List<String> prefixes) {
        this.prefixes = prefixes;
    }

    public List<String> getDirtyPrefixes() {
        return prefixes;
    }

    public LocalDateTime getAuStartTime() {
        return auStart;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public List<String> getSystemRestores() {
        return systemRestores;
    }

    /**
     * True once any entry has been appended, and it stays true because nothing removes entries.
     */
    public boolean isSystemRestore() {
        return systemRestores.size() > 0;
    }

    /**
     * Appends rather than replaces. For example, calls with [1] and then [2] leave [1, 2],
     * duplicates are kept, and a null argument makes addAll throw NullPointerException.
     */
    public void setSystemRestores(List<String> systemRestores) {
        this.systemRestores.addAll(systemRestores) ;
    }

    public List<String> getRemoveJobs() {
        return jobsToRemove;
    }

    /**
     * True once any job id has been appended, and it stays true because nothing removes entries.
     */
    public boolean isRemoveJobs() {
        return jobsToRemove.size() > 0;
    }

    /**
     * Appends in the same way as setSystemRestores, so ids from repeated calls add up.
     */
    public void setRemoveJobs(List<String> jobsToRemove) {
        this.jobsToRemove.addAll(jobsToRemove);
    }

    /**
     * Reports only the flag set through setGlobalLogDirSet, whatever getGlobalLogsBase currently
     * holds.
     */
    public boolean isGlobalLogDirSet() {
        return globalLogDirSet;
    }

    public void setGlobalLogDirSet(boolean isSet) {
        this.globalLogDirSet = isSet;
    }

    /**
     * Stays false until setFastDeploy is called, and nothing in this class sets it back.
     */
    public boolean useFastDeploy() {
        return useFastDeploy;
    }

    /**
     * Overwrites any earlier deploy mode with DEPLOY. A later setDeployMode call can change the
     * mode again while useFastDeploy stays true.
     */
    public void setFastDeploy() {
        // set into fast deployment mode
        useFastDeploy = true;
        setDeployMode(DeployMode.DEPLOY);
    }
}
