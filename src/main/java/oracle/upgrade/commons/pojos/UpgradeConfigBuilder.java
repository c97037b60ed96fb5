/*
 * Collects upgrade settings for one database through chained setters, each of which returns the
 * same builder. build() then passes the builder itself to the UpgradeConfig constructor, and the
 * getters below expose what was gathered. Most path and name strings go through clean(), which
 * turns null into "N/A", trims the value and drops one trailing separator. Text flags become true
 * only for a trimmed, case-insensitive "YES". Setter order matters in one place: logDir appends
 * the current sid, so sid must be set first, and collections are kept and returned by reference
 * rather than copied.
 */
package oracle.upgrade.commons.pojos;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.pojos.RACPojo;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.collect.MultimapLinkedList;

/**
 * Builder of Upgrade Config object.
 */

public class UpgradeConfigBuilder {

    /**
     * Unlike most string fields, these four have no "N/A" default and stay null until their
     * setters run; dbVersion and compatible are also stored without clean().
     */
    private String dbName;
    private String sid;
    private String dbVersion;
    private String compatible;
    private boolean isCdb = false;
    /**
     * "N/A" is the same marker clean() returns for null input, so a field never set and one set to
     * null read the same.
     */
    private String startTime = "N/A";
    private String sourceHome = "N/A";
    private String targetHome = "N/A";
    private String sourceBase = "N/A";
    private String targetBase = "N/A";
    /**
     * Starts as the JVM's working directory with no sid suffix; logDir() replaces it with the
     * cleaned path plus the sid.
     */
    private String logDir = System.getProperty("user.dir");
    private String upgradeNode = "N/A";
    private String sourceTnsAdminDir = "N/A";
    private String targetTnsAdminDir = "N/A";
    private String sourceLdapAdminDir  = "N/A";
    private String targetLdapAdminDir  = "N/A";
    private String traceDir = "N/A";
    private String globalDelDuringUpgradePFile = "N/A";
    private String globalAddDuringUpgradePFile = "N/A";
    private String localDelDuringUpgradePFile = "N/A";
    private String localAddDuringUpgradePFile = "N/A";
    private String globalDelAfterUpgradePFile = "N/A";
    private String globalAddAfterUpgradePFile = "N/A";
    private boolean globalUpgradeXML = false;
    private String localDelAfterUpgradePFile = "N/A";
    private String localAddAfterUpgradePFile = "N/A";
    private String checkListFile = "N/A";
    private boolean runUtlrp = false;
    private boolean runTimeZoneUpg = false;
    private String targetVersion = "N/A";
    private String instanceName = "N/A";
    private String customEnv = "N/A";
    /**
     * These four stay null unless set, which differs from UserAction.newValidEmptyUserAction(), a
     * non-null object that marks a valid but undefined action.
     */
    private UserAction beforeAction = null;
    private UserAction afterAction = null;
    private UserAction revertBeforeAction = null;
    private UserAction revertAfterAction = null;
    private boolean removeUnderscoreParameters = false;
    private boolean restoration = false;
    private boolean raiseCompatible = false;
    private DbEdition dbEdition;
    private boolean dropGRPAfterUpgrade = false;
    private String targetCdb;
    private String targetPdbName;

    private PdbConversionOption targetPdbCopyOption;
    private boolean isTargetOHReadOnly = false;
    private String targetOrabasehome = "N/A";
    private boolean isSourceOHReadOnly = false;
    private String sourceOrabasehome = "N/A";
    /**
     * Like the two read-only home paths above, these are set without clean(), so a null argument
     * replaces the "N/A" default with null.
     */
    private String targetOracleBaseConfig =  "N/A";
    private String sourceOracleBaseConfig = "N/A";
    /**
     * catctlOptions() swaps in the caller's map instead of adding entries to this one, so this
     * empty map is only the fallback.
     */
    private Map<CatctlValidArgs, String> catctlOptionsMap = new HashMap<>();
    private boolean enableLocalUndo = false;
    private RACPojo sourceCluster = null;
    private RACPojo targetCluster = null;
    private boolean isClassicPreupgrade = false;
    private boolean deferStandbyLogShipping = false;
    private NetworkFileOption networkFileOption = NetworkFileOption.FULL;
    /**
     * These three primitives default to false; their setters turn them on only for the same "YES"
     * text or an explicit true.
     */
    private boolean skipTdeKeyImport;
    private boolean dropWinSrvSvc;
    private boolean targetOnDG;
    private List<ClonedDB> clonedDBS = new ArrayList<>();
    private boolean sourceBasedConfigShared = false;
    private boolean targetBaseConfigShared = false;
    /**
     * Holds every PDB$SEED entry ahead of the other containers once pdbs() has run.
     */
    private List<Container> pdbsList = new ArrayList<>();
    /**
     * patches() replaces this instance by reference and does not merge into it.
     */
    private Multimap<String, PatchRecord> patches = MultimapLinkedList.create();

    private Map<Container, PDBOptions> pdbOptionsMap = new HashMap<>();

    /**
     * Unlike the other flags, this one starts true, so the CDB root is included unless
     * includeCDBRoot(false) is called.
     */
    private boolean includeCDBRoot = true;
    private WorkOption option = WorkOption.normal;

    private Map<TuneSetting, String> tuneSetting = new HashMap<>();

    /**
     * Fallback DbCpu built from 2 and 2, used when cpuCount() is never called.
     */
    private DbCpu cpuCount = new DbCpu(2, 2);

    /**
     * Stores the caller's list itself, so later changes to that list show through getClonedDBs(),
     * and a null argument is kept as null.
     */
    public UpgradeConfigBuilder clonedDBs(final List<ClonedDB> clonedDBS) {
        this.clonedDBS = clonedDBS;
        return this;
    }

    /**
     * Builds a fresh list in two passes over the input: first every container named "PDB$SEED",
     * then all the others, each group in its input order. For example, [PDB1, PDB$SEED, PDB2]
     * becomes [PDB$SEED, PDB1, PDB2]. The caller's list is not kept or changed, and each
     * container's name must be non-null because equals is called on it.
     */
    public UpgradeConfigBuilder pdbs(List<Container> pdbsList) {
        this.pdbsList = new ArrayList<>();
        pdbsList.stream().filter(container -> container.getName().equals("PDB$SEED")).forEach(this.pdbsList::add);
        pdbsList.stream().filter(container -> !container.getName().equals("PDB$SEED"))
                .forEach(this.pdbsList::add);
        return this;
    }

    /**
     * clean() gives "N/A" for null and strips surrounding blanks and one trailing separator.
     */
    public UpgradeConfigBuilder dbName(final String dbName) {
        this.dbName = clean(dbName);
        return this;
    }

    public UpgradeConfigBuilder includeCDBRoot(boolean includeCDBRoot) {
        this.includeCDBRoot = includeCDBRoot;
        return this;
    }

    /**
     * Keeps the caller's map by reference; getTuneSetting() hands back the same object.
     */
    public UpgradeConfigBuilder tuneSetting(Map<TuneSetting, String> tuneSetting) {
        this.tuneSetting = tuneSetting;
        return this;
    }

    /**
     * Must run before logDir(), which reads this field to build the log path.
     */
    public UpgradeConfigBuilder sid(final String oracleSid) {
        sid = clean(oracleSid);
        return this;
    }

    public UpgradeConfigBuilder workOption(WorkOption option) {
        this.option = option;
        return this;
    }

    public UpgradeConfigBuilder sourceBasedConfigShared(boolean val) {
        sourceBasedConfigShared = val;
        return this;
    }
    public UpgradeConfigBuilder targetBaseConfigShared(boolean val) {
        targetBaseConfigShared = val;
        return this;
    }

    /**
     * Stored as given, without trimming or the "N/A" substitution that clean() applies.
     */
    public UpgradeConfigBuilder dbVersion(final String dbVersion) {
        this.dbVersion = dbVersion;
        return this;
    }
    public UpgradeConfigBuilder compatible(final String compatible) {
        this.compatible = compatible;
        return this;
    }

    public UpgradeConfigBuilder cpuCount(DbCpu cpuCount) {
        this.cpuCount = cpuCount;
        return this;
    }

    public UpgradeConfigBuilder traceDir(final String traceDir) {
        this.traceDir = clean(traceDir);
        return this;
    }

    /**
     * Keeps the caller's multimap by reference, so getPatches() returns that same object.
     */
    public UpgradeConfigBuilder patches(final Multimap<String, PatchRecord> patches) {
        this.patches = patches;
        return this;
    }

    public UpgradeConfigBuilder isCDB(final boolean isCdb) {
        this.isCdb = isCdb;
        return this;
    }

    /**
     * The flag is true only for "YES" in any letter case after trimming, so " yes " gives true,
     * while "Y", "NO" and null all give false.
     */
    public UpgradeConfigBuilder isRemoveUnderscoreParameters(final String option) {
        removeUnderscoreParameters =
                option != null && option.trim().equalsIgnoreCase("YES");
        return this;
    }

    /**
     * Uses the same null-safe "YES" rule as isRemoveUnderscoreParameters().
     */
    public UpgradeConfigBuilder isRestoration(final String option) {
        restoration = option != null && option.trim().equalsIgnoreCase("YES");;
        return this;
    }

    public UpgradeConfigBuilder isRaiseCompatible(final String option) {
        raiseCompatible = option != null && option.trim().equalsIgnoreCase("YES");;
        return this;
    }

    public UpgradeConfigBuilder startTime(final String val) {
        startTime = clean(val);
        return this;
    }

    public UpgradeConfigBuilder sourceHome(final String val) {
        sourceHome = clean(val);
        return this;
    }

    /**
     * Stores the caller's map itself; getters and the built config see any later changes made to
     * it.
     */
    public UpgradeConfigBuilder catctlOptions(final Map<CatctlValidArgs, String> val) {
        catctlOptionsMap = val;
        return this;
    }

    /**
     * Keeps the caller's Container-keyed map by reference; getPdbOptions() returns it unchanged.
     */
    public UpgradeConfigBuilder pdbOptions(final Map<Container, PDBOptions> val) {
        pdbOptionsMap = val;
        return this;
    }
    public UpgradeConfigBuilder targetHome(final String val) {
        targetHome = clean(val);
        return this;
    }
    /**
     * Cleans the value once and copies it into sourceHome, so both home getters return the same
     * string; a later sourceHome() or targetHome() call changes only one of them.
     */
    public UpgradeConfigBuilder targetHomeForUpgradeMode(final String val) {
        targetHome = clean(val);
        sourceHome = targetHome;
        return this;
    }
    public UpgradeConfigBuilder sourceBase(final String val) {
        sourceBase = clean(val);
        return this;
    }
    public UpgradeConfigBuilder targetBase(final String val) {
        targetBase = clean(val);
        return this;
    }
    /**
     * Cleans the base path, then appends File.separator and the current sid. For example, "
     * /u01/logs/ " with sid "ORCL" on a '/' system becomes "/u01/logs/ORCL". A null argument
     * yields "N/A/ORCL". If sid was never set it is null, and String.concat throws a
     * NullPointerException.
     */
    public UpgradeConfigBuilder logDir(final String val) {
        logDir = clean(val).concat(File.separator).concat(sid);
        return this;
    }

    /**
     * A null node name becomes "N/A" through clean().
     */
    public UpgradeConfigBuilder upgradeNode(final String val) {
        upgradeNode = clean(val);
        return this;
    }
    public UpgradeConfigBuilder sourceTnsAdminDir(final String source) {
        sourceTnsAdminDir = clean(source);
        return this;
    }
    public UpgradeConfigBuilder targetTnsAdminDir(final String target) {
        targetTnsAdminDir = clean(target);
        return this;
    }
    public UpgradeConfigBuilder sourceLdapAdminDir(final String source) {
        sourceLdapAdminDir = clean(source);
        return this;
    }
    public UpgradeConfigBuilder targetLdapAdminDir(final String target) {
        targetLdapAdminDir = clean(target);
        return this;
    }
    /**
     * All eight global and local pfile setters store the cleaned path, so null becomes "N/A" and
     * one trailing separator is dropped.
     */
    public UpgradeConfigBuilder globalDelDuringUpgradePFiles(final String delDuringUpgradePFile) {
        globalDelDuringUpgradePFile = clean(delDuringUpgradePFile);
        return this;
    }
    public UpgradeConfigBuilder globalAddDuringUpgradePFiles(final String addDuringUpgradePFile) {
        globalAddDuringUpgradePFile = clean(addDuringUpgradePFile);
        return this;
    }
    public UpgradeConfigBuilder globalDelAfterUpgradePFiles(final String delAfterUpgradePFile) {
        globalDelAfterUpgradePFile = clean(delAfterUpgradePFile);
        return this;
    }
    public UpgradeConfigBuilder globalAddAfterUpgradePFiles(final String addAfterUpgradePFile) {
        globalAddAfterUpgradePFile = clean(addAfterUpgradePFile);
        return this;
    }
    public UpgradeConfigBuilder localDelDuringUpgradePFiles(final String delDuringUpgradePFile) {
        localDelDuringUpgradePFile = clean(delDuringUpgradePFile);
        return this;
    }
    public UpgradeConfigBuilder localAddDuringUpgradePFiles(final String addDuringUpgradePFile) {
        localAddDuringUpgradePFile = clean(addDuringUpgradePFile);
        return this;
    }
    public UpgradeConfigBuilder localDelAfterUpgradePFiles(final String delAfterUpgradePFile) {
        localDelAfterUpgradePFile = clean(delAfterUpgradePFile);
        return this;
    }
    public UpgradeConfigBuilder localAddAfterUpgradePFiles(final String addAfterUpgradePFile) {
        localAddAfterUpgradePFile = clean(addAfterUpgradePFile);
        return this;
    }
    public UpgradeConfigBuilder checkListFile(final String val) {
        checkListFile = clean(val);
        return this;
    }
    /**
     * Null-safe: only a trimmed, case-insensitive "YES" sets the flag, and any other value clears
     * it.
     */
    public UpgradeConfigBuilder runUtlrp(final String val) {
        runUtlrp = val != null && val.trim().equalsIgnoreCase("YES");
        return this;
    }
    public UpgradeConfigBuilder runTimeZoneUpg(final String val) {
        runTimeZoneUpg = val != null && val.trim().equalsIgnoreCase("YES");
        return this;
    }
    public UpgradeConfigBuilder targetVersion(final String val) {
        targetVersion = clean(val);
        return this;
    }
    /**
     * Despite the "set" prefix, this follows the same fluent "YES" rule as the other text flags.
     */
    public UpgradeConfigBuilder setGlobalUpgradeXML(final String val) {
        globalUpgradeXML = val != null && val.trim().equalsIgnoreCase("YES");
        return this;
    }
    public UpgradeConfigBuilder instanceName(final String val) {
        instanceName = clean(val);
        return this;
    }
    public UpgradeConfigBuilder beforeAction(final UserAction val) {
        beforeAction = val;
        return this;
    }
    public UpgradeConfigBuilder afterAction(final UserAction val) {
        afterAction = val;
        return this;
    }
    public UpgradeConfigBuilder revertAfterAction(final UserAction val) {
        revertAfterAction = val;
        return this;
    }
    public UpgradeConfigBuilder revertBeforeAction(final UserAction val) {
        revertBeforeAction = val;
        return this;
    }
    /**
     * Stored raw, without clean(), so null overrides the "N/A" default and surrounding blanks are
     * kept.
     */
    public UpgradeConfigBuilder customEnv(final String val) {
        customEnv = val;
        return this;
    }
    public UpgradeConfigBuilder dbEdition(final DbEdition val) {
        dbEdition = val;
        return this;
    }

    /**
     * Has no null check, so a null option throws a NullPointerException on trim(); otherwise only
     * "YES" in any case sets the flag.
     */
    public UpgradeConfigBuilder isDropGRPAfterUpgrade(final String option) {
        dropGRPAfterUpgrade = option.trim().equalsIgnoreCase("YES");
        return this;
    }

    public UpgradeConfigBuilder targetCdb(final String targetCdb) {
        this.targetCdb = targetCdb;
        return this;
    }

    public UpgradeConfigBuilder targetPdbName(final String targetPdbName) {
        this.targetPdbName = targetPdbName;
        return this;
    }

    public UpgradeConfigBuilder targetPdbCopyOption(PdbConversionOption targetPdbCopyOption) {
        this.targetPdbCopyOption = targetPdbCopyOption;
        return this;
    }

    public UpgradeConfigBuilder isTargetOHReadOnly(final boolean isTargetOHReadOnly) {
        this.isTargetOHReadOnly = isTargetOHReadOnly;
        return this;
    }

    /**
     * Shares its name stem with the boolean setter above, but this one stores a path string in
     * targetOrabasehome without clean().
     */
    public UpgradeConfigBuilder targetOHReadOnly(final String targetOrabasehome) {
        this.targetOrabasehome = targetOrabasehome;
        return this;
    }

    public UpgradeConfigBuilder isSourceOHReadOnly(final boolean isSourceOHReadOnly) {
        this.isSourceOHReadOnly = isSourceOHReadOnly;
        return this;
    }

    /**
     * Stores the source path in sourceOrabasehome as given; the flag is set separately through
     * isSourceOHReadOnly().
     */
    public UpgradeConfigBuilder sourceOHReadOnly(final String sourceOrabasehome) {
        this.sourceOrabasehome = sourceOrabasehome;
        return this;
    }

    public UpgradeConfigBuilder targetOracleBaseConfig(final String targetOracleBaseConfig) {
        this.targetOracleBaseConfig = targetOracleBaseConfig;
        return this;
    }

    public UpgradeConfigBuilder sourceOracleBaseConfig(final String sourceOracleBaseConfig) {
        this.sourceOracleBaseConfig = sourceOracleBaseConfig;
        return this;
    }

    /**
     * Null-safe "YES" rule, the same as runUtlrp().
     */
    public UpgradeConfigBuilder enableLocalUndo(final String val) {
        enableLocalUndo = val != null && val.trim().equalsIgnoreCase("YES");
        return this;
    }

    public UpgradeConfigBuilder setClassicPreupgrade(boolean isClassicPreupgrade) {
        this.isClassicPreupgrade = isClassicPreupgrade;
        return this;
    }

    /**
     * A getter kept among the setters; it reads the flag set by setClassicPreupgrade().
     */
    public boolean isClassicPreupgrade() {
        return isClassicPreupgrade;
    }

    /**
     * Like isDropGRPAfterUpgrade(), this trims without a null check, so the option must be
     * non-null.
     */
    public UpgradeConfigBuilder isDeferStandbyLogShipping(final String option) {
        deferStandbyLogShipping = option.trim().equalsIgnoreCase("YES");
        return this;
    }

    /**
     * Fills sourceCluster; the target side is set separately through targetClusterInfo().
     */
    public UpgradeConfigBuilder racPojo(final RACPojo clusterInfo) {
        sourceCluster = clusterInfo;
        return this;
    }

    public UpgradeConfigBuilder targetClusterInfo(final RACPojo clusterInfo) {
        targetCluster = clusterInfo;
        return this;
    }

    /**
     * A null argument replaces the FULL default with null.
     */
    public UpgradeConfigBuilder setNetworkFileOption(final NetworkFileOption networkFileOption) {
        this.networkFileOption = networkFileOption;
        return this;
    }

    public UpgradeConfigBuilder skipTdeKeyImport(final String val) {
        skipTdeKeyImport = val != null && val.trim().equalsIgnoreCase("YES");
        return this;
    }



    /**
     * Sets the dropWinSrvSvc flag read by isDropWinSrvSvc(), using the null-safe "YES" rule.
     */
    public UpgradeConfigBuilder dropWinSrcSvc(final String val) {
        dropWinSrvSvc = val != null && val.trim().equalsIgnoreCase("YES");
        return this;
    }

    public UpgradeConfigBuilder targetOnDG(final boolean val) {
        targetOnDG = val;
        return this;
    }

    /**
     * Each call creates a new UpgradeConfig from the builder's current state, and the builder
     * stays usable for more changes.
     */
    public UpgradeConfig build() {
        return new UpgradeConfig(this);
    }

    /**
     * Normalizes a setter's input: null maps to "N/A", and otherwise the value is trimmed and one
     * trailing separator removed. For example, with '/' as the separator, "  /u01/app/ " becomes
     * "/u01/app".
     */
    private String clean(final String val) {
        if (val == null) {
            return "N/A";
        }
        String toReturn = val.trim();
        // Only one trailing separator is removed, so "/a//" becomes "/a/" and a lone "/" becomes
        // an empty string.
        if (toReturn.endsWith(File.separator)) {
            // Because the string ends with the separator, lastIndexOf finds that final one, and
            // the substring keeps everything before it.
            toReturn = toReturn.substring(0,toReturn.lastIndexOf(File.separator));
        }
        return toReturn;
    }


    public String getDbName() {
        return dbName;
    }

    public Map<TuneSetting, String> getTuneSetting() {
        return tuneSetting;
    }

    public String getSid() {
        return sid;
    }

    public String getDbVersion() {
        return dbVersion;
    }

    public String getCompatible() {
        return compatible;
    }

    public String getTraceDir() {
        return traceDir;
    }

    public boolean isCdb() {
        return isCdb;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getSourceHome() {
        return sourceHome;
    }

    public String getTargetHome() {
        return targetHome;
    }

    public String getSourceBase() {
        return sourceBase;
    }

    public String getTargetBase() {
        return targetBase;
    }

    /**
     * Returns the working directory if logDir() was never called, and otherwise the cleaned path
     * joined with the sid.
     */
    public String getLogDir() {
        return logDir;
    }

    public String getUpgradeNode() {
        return upgradeNode;
    }

    public String getSourceTnsAdminDir() {
        return sourceTnsAdminDir;
    }

    public String getTargetTnsAdminDir() {
        return targetTnsAdminDir;
    }

    public String getSourceLdapAdminDir() {
        return sourceLdapAdminDir;
    }

    public String getTargetLdapAdminDir() {
        return targetLdapAdminDir;
    }

    public String getGlobalDelDuringUpgradePFile() {
        return globalDelDuringUpgradePFile;
    }

    public String getGlobalAddDuringUpgradePFile() {
        return globalAddDuringUpgradePFile;
    }

    public boolean isGlobalUpgradeXML() {
        return globalUpgradeXML;
    }

    public String getLocalDelDuringUpgradePFile() {
        return localDelDuringUpgradePFile;
    }

    public String getLocalAddDuringUpgradePFile() {
        return localAddDuringUpgradePFile;
    }

    public String getGlobalDelAfterUpgradePFile() {
        return globalDelAfterUpgradePFile;
    }

    public String getGlobalAddAfterUpgradePFile() {
        return globalAddAfterUpgradePFile;
    }

    public String getLocalDelAfterUpgradePFile() {
        return localDelAfterUpgradePFile;
    }

    public String getLocalAddAfterUpgradePFile() {
        return localAddAfterUpgradePFile;
    }

    public String getCheckListFile() {
        return checkListFile;
    }

    public boolean isRunUtlrp() {
        return runUtlrp;
    }

    public boolean isRunTimeZoneUpg() {
        return runTimeZoneUpg;
    }

    public boolean isEnableLocalUndo() {
        return enableLocalUndo;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public UserAction getBeforeAction() {
        return beforeAction;
    }

    public UserAction getAfterAction() {
        return afterAction;
    }

    public UserAction getRevertAfterAction() {
        return revertAfterAction;
    }

    public UserAction getRevertBeforeAction() {
        return revertBeforeAction;
    }

    public Map<Container, PDBOptions> getPdbOptions() {
        return pdbOptionsMap;
    }

    public String getCustomEnv() {
        return customEnv;
    }

    public boolean isRemoveUnderscoreParameters() {
        return removeUnderscoreParameters;
    }

    public boolean isRestoration() {
        return restoration;
    }

    public boolean isRaiseCompatible() {
        return raiseCompatible;
    }

    public DbEdition getDbEdition() {
        return dbEdition;
    }

    public boolean isDropGRPAfterUpgrade() {
        return dropGRPAfterUpgrade;
    }

    public String getTargetCdb() {
        return targetCdb;
    }

    public String getTargetPdbName() {
        return targetPdbName;
    }

    public PdbConversionOption getTargetPdbCopyOption() {
        return targetPdbCopyOption;
    }

    /**
     * Returns the builder's own list with PDB$SEED entries first when set through pdbs(), or the
     * initial empty list.
     */
    public List<Container> getPdbList() {
        return this.pdbsList;
    }

    public boolean isTargetOHReadOnly() {
        return isTargetOHReadOnly;
    }

    /**
     * Returns the path stored by targetOHReadOnly(String), not the boolean flag.
     */
    public String targetOHReadOnly() {
        return targetOrabasehome;
    }

    public boolean isSourceOHReadOnly() {
        return isSourceOHReadOnly;
    }

    public String sourceOHReadOnly() {
        return sourceOrabasehome;
    }

    public String targetOracleBaseConfig() {
        return targetOracleBaseConfig;
    }

    public String sourceOracleBaseConfig() {
        return sourceOracleBaseConfig;
    }

    public Map<CatctlValidArgs, String> catctlOptions() {
        return catctlOptionsMap;
    }


    /**
     * Returns the WorkOption set by workOption(), or normal if that setter was never called.
     */
    public WorkOption getDeployOption() {
        return option;
    }

    public Multimap<String, PatchRecord> getPatches() {
        return patches;
    }

    public boolean isIncludeCDBRoot(){
        return this.includeCDBRoot;
    }

    public boolean isDeferStandbyLogShipping() {
        return deferStandbyLogShipping;
    }

    public RACPojo getSourceCluster() {
        return sourceCluster;
    }

    public RACPojo getTargetCluster() {
        return targetCluster;
    }

    public NetworkFileOption getNetworkFileOption() {
        return networkFileOption;
    }

    public List<ClonedDB> getClonedDBs() {
        return clonedDBS;
    }

    public boolean isSkipTdeKeyImport() {
        return skipTdeKeyImport;
    }

    public boolean isDropWinSrvSvc() {
        return dropWinSrvSvc;
    }

    public boolean isSourceBasedConfigShared() {
        return sourceBasedConfigShared;
    }

    public boolean isTargetBaseConfigShared() {
        return targetBaseConfigShared;
    }

    public boolean isTargetOnDG() {
        return targetOnDG;
    }

    public DbCpu getCpuCount() {
        return cpuCount;
    }

}
