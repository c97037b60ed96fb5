/*
 * Holds one database's upgrade settings, copied once from an UpgradeConfigBuilder, and answers
 * questions about homes, network admin directories, pluggable database names and containers at a
 * given upgrade stage. Almost every field is final; isCdb can be flipped by setCDBAfterPdbCreation
 * and setNonCDBDuringRestore, and the paths map starts empty and grows through addPath. PDB names
 * are resolved per stage by getPdbNameFunction, which checks the work option's transition stage
 * and the job definition's stage order to decide between a container's own name and the target
 * name in its PDBOptions. getContainer, getPdbOptions(String, Stage) and isContainerPDB all build
 * on that function, so a name lookup can succeed at one stage and fail at another.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.pojos.RACPojo;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Every value comes from the builder passed to the constructor, which is package-private, so
 * instances are made only by code in this package.
 */
public final class UpgradeConfig implements Serializable {

  private static final long serialVersionUID = 2956523471048397764L;
  private final String dbName;
  private final List<Container> pdbList;
  /**
   * Not final, unlike the other settings: the two set methods toggle it after a PDB is created or
   * during a restore.
   */
  private boolean isCdb;

  private final String startTime;
  private final String sourceHome;
  private final String targetHome;
  private final String sourceBase;
  private final String targetBase;
  private final String checkListFile;
  private final String sourceTnsAdminDir;
  private final String targetTnsAdminDir;

  private final String sourceLdapAdminDir;
  private final String targetLdapAdminDir;

  private final String sid;
  private final String logDir;

  private final String upgradeNode;
  private final String globalDelDuringUpgradePFile;
  private final String globalAddDuringUpgradePFile;

  private final String localDelDuringUpgradePFile;
  private final String localAddDuringUpgradePFile;

  private final String globalDelAfterUpgradePFile;
  private final boolean globalUpgradeXML;

  private final String globalAddAfterUpgradePFile;

  private final String localDelAfterUpgradePFile;
  private final String localAddAfterUpgradePFile;

  private final String dbVersion;
  private final String compatible;
  private final String traceDir;

  private final boolean runUtlrp;
  private final boolean runTimeZoneUpg;

  private final String targetVersion;

  private final String instanceName;
  private final String customEnv;
  private final UserAction beforeAction;
  private final UserAction afterAction;

  private final UserAction revertAfterAction;
  private final UserAction revertBeforeAction;

  /**
   * Maps a directory key to its location; it is not filled by the builder but by later addPath
   * calls, and a key can be added once only.
   */
  private final Map<String, String> paths = new HashMap<>();
  private final boolean removeUnderscoreParameters;
  private final boolean restoration;
  private final boolean raiseCompatible;
  private final DbEdition dbEdition;
  private final String targetCdb;
  private final boolean dropGRPAfterUpgrade;
  private final boolean isTargetOHReadOnly;

  private final boolean isSourceOHReadOnly;
  private final String targetOrabaseHome;
  private final String targetOracleBaseConfig;
  private final String sourceOrabaseHome;
  private final String sourceOracleBaseConfig;
  private final Map<CatctlValidArgs, String> catctlOptionsMap;
  private final Multimap<String, PatchRecord> patches;
  private final Map<Container, PDBOptions> pdbOptions;
  private final boolean includeCDBRoot;
  private final WorkOption option;
  private final boolean enableLocalUndo;
  private final RACPojo sourceCluster;
  private final RACPojo targetCluster;
  private final boolean isClassicPreupgrade;
  private final boolean deferStandbyLogShipping;
  private final NetworkFileOption networkFileOption;

  private final Map<TuneSetting, String> tuneSetting;

  private final List<ClonedDB> clonedDBs;

  private final boolean skipTdeKeyImport;

  private final boolean sourceBasedConfigShared;
  private final boolean targetBaseConfigShared;
  private final boolean dropWinSrcSvc;
  private final boolean targetOnDG;
  private final DbCpu cpuCount;

  /**
   * Copies each builder value as is, except pdbOptions and tuneSetting, which are wrapped in
   * unmodifiable views so the getters cannot be used to change them.
   */
  UpgradeConfig(final UpgradeConfigBuilder builder) {
    this.sourceBasedConfigShared = builder.isSourceBasedConfigShared();
    this.cpuCount = builder.getCpuCount();
    this.targetBaseConfigShared = builder.isTargetBaseConfigShared();
    this.clonedDBs = builder.getClonedDBs();
    this.dbName = builder.getDbName();
    this.pdbList = builder.getPdbList();
    this.patches = builder.getPatches();
    this.isCdb = builder.isCdb();
    this.startTime = builder.getStartTime();
    this.sourceHome = builder.getSourceHome();
    this.targetHome = builder.getTargetHome();
    this.sourceBase = builder.getSourceBase();
    this.targetBase = builder.getTargetBase();
    this.checkListFile = builder.getCheckListFile();
    this.sourceTnsAdminDir = builder.getSourceTnsAdminDir();
    this.targetTnsAdminDir = builder.getTargetTnsAdminDir();
    this.sourceLdapAdminDir = builder.getSourceLdapAdminDir();
    this.targetLdapAdminDir = builder.getTargetLdapAdminDir();
    this.sid = builder.getSid();
    this.logDir = builder.getLogDir();
    this.upgradeNode = builder.getUpgradeNode();
    this.globalDelDuringUpgradePFile = builder.getGlobalDelDuringUpgradePFile();
    this.globalAddDuringUpgradePFile = builder.getGlobalAddDuringUpgradePFile();
    this.localDelDuringUpgradePFile = builder.getLocalDelDuringUpgradePFile();
    this.localAddDuringUpgradePFile = builder.getLocalAddDuringUpgradePFile();
    this.globalDelAfterUpgradePFile = builder.getGlobalDelAfterUpgradePFile();
    this.globalAddAfterUpgradePFile = builder.getGlobalAddAfterUpgradePFile();
    this.localDelAfterUpgradePFile = builder.getLocalDelAfterUpgradePFile();
    this.localAddAfterUpgradePFile = builder.getLocalAddAfterUpgradePFile();
    this.dbVersion = builder.getDbVersion();
    this.compatible = builder.getCompatible();
    this.traceDir = builder.getTraceDir();
    this.runUtlrp = builder.isRunUtlrp();
    this.runTimeZoneUpg = builder.isRunTimeZoneUpg();
    this.targetVersion = builder.getTargetVersion();
    this.instanceName = builder.getInstanceName();
    this.globalUpgradeXML = builder.isGlobalUpgradeXML();
    this.beforeAction = builder.getBeforeAction();
    this.afterAction = builder.getAfterAction();
    this.revertAfterAction = builder.getRevertAfterAction();
    this.revertBeforeAction = builder.getRevertBeforeAction();
    this.customEnv = builder.getCustomEnv();
    this.removeUnderscoreParameters = builder.isRemoveUnderscoreParameters();
    this.restoration = builder.isRestoration();
    this.raiseCompatible = builder.isRaiseCompatible();
    this.dbEdition = builder.getDbEdition();
    this.targetCdb = builder.getTargetCdb();
    this.dropGRPAfterUpgrade = builder.isDropGRPAfterUpgrade();
    this.isTargetOHReadOnly = builder.isTargetOHReadOnly();
    // The builder's targetOHReadOnly value becomes targetOrabaseHome, which getTargetOrabaseHome
    // and getTargetTnsAdminDir later read.
    this.targetOrabaseHome = builder.targetOHReadOnly();
    this.isSourceOHReadOnly = builder.isSourceOHReadOnly();
    this.sourceOrabaseHome = builder.sourceOHReadOnly();
    this.targetOracleBaseConfig = builder.targetOracleBaseConfig();
    this.sourceOracleBaseConfig = builder.sourceOracleBaseConfig();
    this.catctlOptionsMap = builder.catctlOptions();
    this.pdbOptions = Collections.unmodifiableMap(builder.getPdbOptions());
    this.includeCDBRoot = builder.isIncludeCDBRoot();
    this.option = builder.getDeployOption();
    this.enableLocalUndo = builder.isEnableLocalUndo();
    this.sourceCluster = builder.getSourceCluster();
    this.targetCluster = builder.getTargetCluster();
    this.isClassicPreupgrade = builder.isClassicPreupgrade();
    this.deferStandbyLogShipping = builder.isDeferStandbyLogShipping();
    this.networkFileOption = builder.getNetworkFileOption();
    this.tuneSetting = Collections.unmodifiableMap(builder.getTuneSetting());
    this.skipTdeKeyImport = builder.isSkipTdeKeyImport();
    this.dropWinSrcSvc = builder.isDropWinSrvSvc();
    this.targetOnDG = builder.isTargetOnDG();
  }

  /**
   * Returns null when the builder supplied no value for this setting.
   */
  public String getTuneSetting(final TuneSetting ts) {
    return this.tuneSetting.get(ts);
  }

  /** @return the instanceName */
  public String getInstanceName() {
    return instanceName;
  }

  /**
   * The unique name is the same value as dbName.
   */
  public String getDbUniqueName() {
    return getDbName();
  }

  public String getDbName() {
    return this.dbName;
  }

  public String getStartTime() {
    return this.startTime;
  }

  /** @return the sourceHome */
  public String getSourceHome() {
    return sourceHome;
  }

  public boolean isGlobalUpgradeXML() {
    return this.globalUpgradeXML;
  }

  public String getTargetHome() {
    return this.targetHome;
  }

  public String getSourceBase() {
    return this.sourceBase;
  }

  public String getTargetBase() {
    return this.targetBase;
  }

  public String getSID() {
    return this.sid;
  }

  public String getLogDir() {
    return this.logDir;
  }

  /**
   * "N/A" marks an unset directory; a configured value is returned unchanged. This check calls
   * equals on the field, so the field must not be null.
   */
  public String getSourceTnsAdminDir() {
    if (!this.sourceTnsAdminDir.equals("N/A")) {
      return this.sourceTnsAdminDir;
    }
    // Fallback order: the source cluster's TNS directory if present, else orabase home plus
    // network/admin; with sourceOrabaseHome "/u01/src" and a "/" separator the result is
    // "/u01/src/network/admin".
    return getRACInfo().getTnsRac().orElse(String.join(
        Constants.FILE_SEP, getSourceOrabaseHome(), "network", "admin"));
  }

  public String getTargetTnsAdminDir() {
    if (!this.targetTnsAdminDir.equals("N/A")) {
      return this.targetTnsAdminDir;
    }
    // For an in-place upgrade the source cluster's TNS directory is used, since the database stays
    // on the same cluster.
    RACPojo relevantPojo = this.getWorkOption().isInPlaceUpgrade() ? sourceCluster : this.targetCluster;
    // After choosing the cluster path or the default, every occurrence of the source orabase home
    // is replaced by the target one: a cluster path "/u01/src/network/admin" with source
    // "/u01/src" and target "/u01/tgt" becomes "/u01/tgt/network/admin".
    return relevantPojo
        .getTnsRac()
        .orElse(
            String.join(
                Constants.FILE_SEP, getTargetOrabaseHome(), "network", "admin"))
        .replace(getSourceOrabaseHome(), getTargetOrabaseHome());
  }

  public String getSourceLdapAdminDir() {
    return this.sourceLdapAdminDir;
  }

  public String getTargetLdapAdminDir() {
    return this.targetLdapAdminDir;
  }

  public String getUpgradeNode() {
    return this.upgradeNode;
  }

  public Map<CatctlValidArgs, String> catctlOptionsMap() {
    return catctlOptionsMap;
  }

  public String getGlobalDelDuringUpgradePFile() {
    return this.globalDelDuringUpgradePFile;
  }

  public String getGlobalAddDuringUpgradePFile() {
    return this.globalAddDuringUpgradePFile;
  }

  public String getLocalDelDuringUpgradePFile() {
    return this.localDelDuringUpgradePFile;
  }

  public String getLocalAddDuringUpgradePFile() {
    return this.localAddDuringUpgradePFile;
  }

  public String getGlobalDelAfterUpgradePFile() {
    return this.globalDelAfterUpgradePFile;
  }

  public String getGlobalAddAfterUpgradePFile() {
    return this.globalAddAfterUpgradePFile;
  }

  public String getLocalDelAfterUpgradePFile() {
    return this.localDelAfterUpgradePFile;
  }

  public String getLocalAddAfterUpgradePFile() {
    return this.localAddAfterUpgradePFile;
  }

  /** @return the isCdb */
  public boolean isCdb() {
    return isCdb;
  }

  /**
   * Stage-resolved names only, without the extra target names added by includeAll.
   */
  public List<String> getPdbNamesList(final Stage stage) {
    return getPdbNamesList(stage, false);
  }

  /**
   * With includeAll the stage is ignored: each container's own name, then each target name from
   * the PDB options, with duplicates dropped and first-seen order kept, so container PDB1 renamed
   * to NEW1 yields [PDB1, NEW1].
   */
  public List<String> getPdbNamesList(final Stage stage, final boolean includeAll) {
    if (includeAll) {
      final List<String> nameList = new ArrayList<>();
      this.getPdbList().forEach(container -> nameList.add(container.getName()));
      this.getPdbOptionMap().values().forEach(pdbOption -> nameList.add(pdbOption.getTargetName()));
      return nameList.stream()
          .distinct()
          .collect(Collectors.toList());
    }
    // One name per container in list order; duplicates are kept here.
    return this.getPdbList().stream()
        .map(getPdbNameFunction(stage))
        .collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * The returned function reads the work option and job definition on each call, and for a
   * transformed container it calls getPdbOptions, which throws NoSuchElementException if that
   * container has no options entry.
   */
  public Function<Container, String> getPdbNameFunction(final Stage stage) {
    return container ->
        (pdbAlreadyTransformed(container, stage))
            ? this.getPdbOptions(container).getTargetName()
            : container.getName();
  }

  /**
   * Utility method to determine if a PDB has been renamed or not.
   *
   * @param container Container being looked at
   * @param stage Stage of the upgrade.
   * @return True if the container is plugged in and the input stage has reached the transition stage.
   */
  private boolean pdbAlreadyTransformed(final Container container, final Stage stage) {
    // Without a transition stage no container is ever reported as renamed.
    final Optional<Stage> transitionStage = getWorkOption().getTransitionStage();
    if (!transitionStage.isPresent()) {
      return false;
    }
    final Optional<AutoUpgDefinition> def = Utilities.getJobDefinition(this);
    // GRPRESTORE, or a missing job definition, skips the stage-order check, so only the plugged-in
    // flag decides.
    if (def.isPresent() && stage != Stage.GRPRESTORE) {
      // True when the given stage is the transition stage or comes after it in the job
      // definition's order.
      final boolean reachedTransitionStage = Utilities
          .getStageOrder(def.get(), stage, transitionStage.get())
          .isSameOrAfter();
      return reachedTransitionStage && container.isPluggedIn();
    } else {
      return container.isPluggedIn();
    }
  }

  /**
   * Case-insensitive and null-tolerant; a non-CDB never has a root container.
   */
  public boolean isContainerRoot(final String conName) {
    return this.isCdb
        && conName != null
        && conName.equalsIgnoreCase("CDB$ROOT");
  }

  public boolean isContainerPDB(final String conName, final Stage stage) {
    // The name is upper-cased and then matched exactly against the stage-resolved names, so only
    // names stored in upper case can match; a null name throws NullPointerException when isCdb is
    // true.
    return this.isCdb && getPdbNamesList(stage).contains(conName.toUpperCase());
  }

  /**
   * Lists every declared field, static ones included, one per line as "name: [value]", sorted by
   * field name; a field whose read fails is left out.
   */
  @Override
  public String toString() {
    final Comparator<Field> fieldComparator = Comparator.comparing(Field::getName);
    final Field[] fields = this.getClass().getDeclaredFields();
    Arrays.sort(fields, fieldComparator);
    final StringBuilder sb = new StringBuilder();
    for (final Field f : fields) {
      try {
        final Object o = f.get(this);
        final String strValue = o != null ? o.toString() : "null";
        sb.append(f.getName())
            .append(": [")
            .append(strValue)
            .append("] ")
            .append(System.lineSeparator());
      } catch (IllegalArgumentException | IllegalAccessException e) {
        // don't care
      }
    }
    // Trim removes the line separator and space after the final field.
    return sb.toString().trim();
  }

  public String getSourceVersion() {
    return dbVersion;
  }

  /** @return the compatible */
  public String getCompatible() {
    return compatible;
  }

  /** @return the traceDir */
  public String getTraceDir() {
    return traceDir;
  }

  /**
   * The enum constant's name is the lookup key, so entries must have been added with dir.name().
   */
  public Path path(final Directories dir) {
    return Paths.get(path(dir.name()));
  }

  /**
   * Unregistered keys throw IllegalArgumentException rather than returning null.
   */
  public String path(final String pathName) {
    if (paths.containsKey(pathName)) {
      return paths.get(pathName);
    }
    throw new IllegalArgumentException("Unknown directory " + pathName);
  }

  /**
   * Existing keys are never overwritten; a second add of the same key throws
   * IllegalArgumentException.
   */
  public void addPath(final String pathName, final String pathValue) {
    if (paths.containsKey(pathName)) {
      throw new IllegalArgumentException("Duplicate directory key " + pathName);
    }
    paths.put(pathName, pathValue);
  }

  /**
   * The live map is returned, so changes made through it are seen by path and addPath.
   */
  public Map<String, String> getPathMaps() {
    return paths;
  }

  /** @return the isClassicPreupgrade */
  public boolean isClassicPreupgrade() {
    return isClassicPreupgrade;
  }

  /** @return the checkListFile */
  public String getCheckListFile() {
    return checkListFile;
  }

  /** @return the runUtlrp */
  public boolean isRunUtlrp() {
    return runUtlrp;
  }

  /** @return the runTimeZoneUpg */
  public boolean isRunTimeZoneUpg() {
    return runTimeZoneUpg;
  }

  public String getTargetVersion() {
    return targetVersion;
  }

  /** @return the beforeAction */
  public UserAction getBeforeAction() {
    return beforeAction;
  }

  /** @return the afterAction */
  public UserAction getAfterAction() {
    return afterAction;
  }

  /** @return the revertAfterAction */
  public UserAction getRevertAfterAction() {
    return revertAfterAction;
  }

  /** @return the revertBeforeAction */
  public UserAction getRevertBeforeAction() {
    return revertBeforeAction;
  }

  /** @return the customEnv */
  public String getCustomEnv() {
    return customEnv;
  }

  /** @return the removeUnderscoreParameters */
  public boolean isRemoveUnderscoreParameters() {
    return removeUnderscoreParameters;
  }

  /** @return the restoration */
  public boolean isRestoration() {
    return restoration;
  }

  /** @return the raiseCompatible */
  public boolean isRaiseCompatible() {
    return raiseCompatible;
  }

  /** @return the dbEdition */
  public DbEdition getDbEdition() {
    return dbEdition;
  }

  /** @return the targetCdb */
  public String getTargetCdb() {
    return targetCdb;
  }

  /** @return the dropGRPAfterUpgrade */
  public boolean isDropGRPAfterUpgrade() {
    return dropGRPAfterUpgrade;
  }

  /**
   * One-way switch to CDB; if already a CDB nothing is logged. Otherwise it logs the new flag and
   * the target names of all PDB options.
   */
  public void setCDBAfterPdbCreation(final UpgLogger logger) {
    if (this.isCdb) {
      return;
    } else {
      final Language lang = Language.getInstance();
      this.isCdb = true;
      logger.info(lang.entxt("CREATE_PDB_UC_SET_CDB", this.isCdb));
      logger.info(
          lang.entxt(
              "CREATE_PDB_UC_PDB_LIST",
              this.getPdbOptionMap().values().stream().map(PDBOptions::getTargetName)
                  .collect(Collectors.toList())));
    }
  }

  /**
   * Reverse of setCDBAfterPdbCreation: only a CDB is switched back, and only the new flag is
   * logged.
   */
  public void setNonCDBDuringRestore(final UpgLogger logger) {
    if (!this.isCdb) {
      return;
    } else {
      final Language lang = Language.getInstance();
      this.isCdb = false;
      logger.info(lang.entxt("CREATE_PDB_UC_SET_CDB", this.isCdb));
    }
  }

  public List<Container> getPdbList() {
    return pdbList;
  }

  /**
   * Get the inner pluggable class for the given.
   *
   * @param conName Pluggable database name. Can be null. (e.g. CDB$ROOT)
   * @return Maybe a Container class
   */
  public Optional<Container> getContainer(final String conName) {
    // Uses the stage the job is currently in, so the result depends on the job's progress.
    return getContainer(conName, oracle.upgrade.commons.helpers.Utilities.getJobStage(this));
  }

  public Optional<Container> getContainer(final String conName, final Stage stage) {
    // Null is answered with an empty result instead of an exception.
    if (conName == null) {
      return Optional.empty();
    }

    // Exact, case-sensitive match returns the shared root constant, unlike isContainerRoot, which
    // ignores case.
    if (conName.equals("CDB$ROOT")) {
      return Optional.of(Constants.CDBROOT_CONTAINER);
    } else {
      // Other names are compared case-insensitively with each container's stage-resolved name; if
      // two containers resolve to the same name, findAny may return either.
      return getPdbList().stream()
          .filter(
              container -> getPdbNameFunction(stage).apply(container).equalsIgnoreCase(conName))
          .findAny();
    }
  }

  public boolean isTargetOHReadOnly() {
    return this.isTargetOHReadOnly;
  }

  public String getTargetOHReadOnly() {
    return this.targetOrabaseHome;
  }

  /**
   * Used to get the target Oracle Base or target read only home (if source or target is read only)
   * @return the targetOrabaseHome
   */
  public String getTargetOrabaseHome() {
    // Same value as getTargetOHReadOnly, the orabase home read from the builder.
    return getTargetOHReadOnly();
  }

  public boolean isSourceOHReadOnly() {
    return this.isSourceOHReadOnly;
  }

  /** @return the sourceOrabaseHome */
  public String getSourceOrabaseHome() {
    return sourceOrabaseHome;
  }

  /** @return the targetOracleBaseConfig */
  public String getTargetOracleBaseConfig() {
    return targetOracleBaseConfig;
  }

  /** @return the sourceOracleBaseConfig */
  public String getSourceOracleBaseConfig() {
    return sourceOracleBaseConfig;
  }

  /** @return the patches */
  public Multimap<String, PatchRecord> getPatches() {
    return patches;
  }

  public boolean isEnableLocalUndo() {
    // Local undo is reported only for a CDB, whatever the builder set.
    return this.isCdb && this.enableLocalUndo;
  }

  /** @return the deferStandbyLogShipping */
  public boolean isDeferStandbyLogShipping() {
    return deferStandbyLogShipping;
  }

  public Optional<String> getSourceService() {
    // Windows only: the service name is the fixed prefix followed by the SID; on other platforms
    // the result is empty.
    if (Constants.IS_WINDOWS) {
      return Optional.of("oracleservice" + this.sid);
    }
    return Optional.empty();
  }

  public Optional<String> getTargetService() {
    // Same rule as getSourceService, with a different prefix for the target service.
    if (Constants.IS_WINDOWS) {
      return Optional.of("OracleServiceAutoUpgrade" + this.sid);
    }
    return Optional.empty();
  }

  /** @return the pdbOptions */
  public Map<Container, PDBOptions> getPdbOptionMap() {
    // An unmodifiable view of the builder's map.
    return pdbOptions;
  }

  public PDBOptions getPdbOptions(final Container conName) {
    // A container with no options entry throws NoSuchElementException carrying the container's
    // name.
    return Optional.ofNullable(pdbOptions.get(conName))
        .orElseThrow(() -> new NoSuchElementException(conName.getName()));
  }

  public PDBOptions getPdbOptions(final String conName, final Stage stage) {
    // Fails with NoSuchElementException either when no container resolves to the name at that
    // stage or when the found container has no options.
    return getPdbOptions(
        getContainer(conName, stage).orElseThrow(() -> new NoSuchElementException(conName)));
  }

  /** @return the includeCDBRoot */
  public boolean isIncludeCDBRoot() {
    return includeCDBRoot;
  }

  public boolean isIncludePDBSeed() {
    // Names are resolved as at SETUP and compared case-sensitively with "PDB$SEED".
    return getPdbNamesList(
            Stage.SETUP)
        .stream()
        .anyMatch(pdbName -> pdbName.equals("PDB$SEED"));
  }

  /** @return the option */
  public WorkOption getWorkOption() {
    return option;
  }

  public RACPojo getRACInfo() {
    // The source cluster serves as the RAC information; the target cluster has its own getter.
    return this.sourceCluster;
  }

  public RACPojo getTargetCluster() {
    return this.targetCluster;
  }

  /** @return the networkFileOption */
  public NetworkFileOption getNetworkFileOption() {
    return networkFileOption;
  }

  public List<ClonedDB> getClonedDBs() {
    return clonedDBs;
  }

  public boolean isSkipTdeKeyImport() {
    return skipTdeKeyImport;
  }

  /** @return the targetBaseConfigShared. */
  public boolean isTargetBaseConfigShared() {
    return this.targetBaseConfigShared;
  }

  /** @return the sourceBasedConfigShared. */
  public boolean isSourceBaseConfigShared() {
    return this.sourceBasedConfigShared;
  }

  public boolean isDropWinSrcSvc() {
    return this.dropWinSrcSvc;
  }

  public boolean isTargetOnDG() {
    return this.targetOnDG;
  }

  public DbCpu getCpu() {
    return this.cpuCount;
  }

}
