package oracle.upgrade.autoupgrade.config.links.ziplinks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;

/**
 * This is the entire container object for ZIPPER
 */
public final class ZipContainer {
    private List<ZipWrapper> zipWrapperList = new LinkedList<>();
    private List<String> listOfSIDs = new LinkedList<>();
    private SettingsGear gear;
    private FileParser parser = null;
    private String zipName = null;
    private String zipDirectoryPlusName = null;
    private List<String> prefixes = null;
    private Map<String, String> SIDOracleHome = new HashMap<>();
    private Map<String, String> SIDLogDirParam = new HashMap<>();
    private Map<String, String> targetCDBSids = new HashMap<>();
    private boolean verbosity = false;
    private Set<String> listOfFiles = new LinkedHashSet<>();
    private List<String> datapatchUpgradeFiles = new LinkedList<>();
    private List<String> datapatchNormalFiles = new LinkedList<>();
    private Set<String> uniqueSqlInvFiles = new HashSet<>();
    private Settings settings = null;

    public boolean avoidDuplicateEntry(String file) {
        return listOfFiles.add(file);
    }

    public List<String> getRequiredSID() {
        return requiredSID;
    }

    public void setRequiredSID(List<String> requiredSID) {
        this.requiredSID = requiredSID;
    }

    private List<String> requiredSID = new LinkedList<>();

    /**
     * @return the settings
     */
    public Settings getSettings() {
        return settings;
    }

    /**
     * @param settings the settings to set
     */
    public void setSettings(final Settings settings) {
        this.settings = settings;
    }

    public Set<String> getUniqueSqlInvFiles() {
        return uniqueSqlInvFiles;
    }

    public void addSetSqlInvFiles(final String uniqueSqlInvFiles) {
        this.uniqueSqlInvFiles.add(uniqueSqlInvFiles);
    }

    public void addZipWrapperToList(final ZipWrapper zipWrapper) {
        zipWrapperList.add(zipWrapper);
    }

    public List<ZipWrapper> getZipWrapperList() {
        return zipWrapperList;
    }

    /**
     * File list are actual datapatch files that have run during upgrade
     *
     * @return datatch file list just for upgrade
     */
    public List<String> getDatapatchUpgradeFiles() {
        return datapatchUpgradeFiles;
    }

    /**
     * Adds datapatch files that have run during upgrade
     *
     * @param datapatchUpgradeFiles the list of datapatch upgrade files
     */
    public void addDatapatchUpgradeFiles(final List<String> datapatchUpgradeFiles) {
        this.datapatchUpgradeFiles.addAll(datapatchUpgradeFiles);
    }

    /**
     * File list are actual datapatch files that have run
     *
     * @return datapatch file lists
     */
    public List<String> getDatapatchNormalFiles() {
        return datapatchNormalFiles;
    }

    /**
     * Adds datapatch files that have run
     *
     * @param datapatchNormalFiles the list of datapatch files
     */
    public void addDatapatchNormalFiles(final List<String> datapatchNormalFiles) {
        this.datapatchNormalFiles.addAll(datapatchNormalFiles);
    }

    /**
     * Store the container with the sid and its respective oracle home
     *
     * @param SIDOracleHome map of sid to oracle home
     */
    public void setSIDOracleHome(final Map<String, String> SIDOracleHome) {
        this.SIDOracleHome = SIDOracleHome;
    }

    /**
     * Retrieve the sid to oracle home container
     *
     * @return the sid to oracle home container
     */
    public Map<String, String> getSIDOracleHome() {
        return SIDOracleHome;
    }

    /**
     * Grab the container with the sid and the full path for the log dir path
     */
    public Map<String, String> getSIDLogDirParam() {
        return SIDLogDirParam;
    }

    /**
     * Store the container with the sid and the full path for the log dir path
     *
     * @param SIDLogDirParam map of sid to log dir path
     */
    public void setSIDLogDirParam(final Map<String, String> SIDLogDirParam) {
        this.SIDLogDirParam = SIDLogDirParam;
    }

    /**
     * Sets the provided sids via -target_cdb
     *
     * @param targetCDBSID the storage containing the sids and oracle home
     */
    public void setTargetsCDB(final Map<String, String> targetCDBSID) {
        this.targetCDBSids = targetCDBSID;
    }

    /**
     * Returns all sids that's been grab by -target_cdb
     *
     * @return the sid storage
     */
    public Map<String, String> getTargetsCDB() {
        return targetCDBSids;
    }

    /**
     * Retrieve the list of sids
     *
     * @return list of singular sid
     */
    public List<String> getSIDs() {
        return listOfSIDs;
    }

    /**
     * Store the list of SIDS
     *
     * @param data list of sid
     */
    public void setListOfSIDs(final List<String> data) {
        listOfSIDs = data;
    }

    /**
     * @return the verbosity
     */
    public boolean isVerbosity() {
        return verbosity;
    }

    /**
     * @param verbosity the verbosity to set
     */
    public void setVerbosity(final boolean verbosity) {
        this.verbosity = verbosity;
    }

    public ZipContainer(final SettingsGear gear) {
        this.gear = gear;
    }

    public SettingsGear getGear() {
        return this.gear;
    }

    private void setGear(final SettingsGear gear) {
        this.gear = gear;
    }

    public FileParser getParser() {
        return this.parser;
    }

    public void setParser(final FileParser parser) {
        this.parser = parser;
    }

    public void setZipName(final String zipName) {
        this.zipName = zipName;
    }

    public String getZipName() {
        return this.zipName;
    }

    public void setPrefixes(final List<String> prefixes) {
        this.prefixes = prefixes;
    }

    public List<String> getPrefixes() {
        return this.prefixes;
    }

    public void setZipDirectoryPlusName(final String zip) {
        this.zipDirectoryPlusName = zip;
    }

    public String getZipDirectoryPlusName() {
        return this.zipDirectoryPlusName;
    }
}
