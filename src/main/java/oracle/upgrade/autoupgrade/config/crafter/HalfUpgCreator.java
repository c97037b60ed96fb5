/*
 * Builds the upgrade configuration for one database entry. craft reads each setting for the entry,
 * checks it against the source database and the target Oracle home, and fills the given builder. A
 * failed check is logged and added to the shared errors list, and craft returns at once. The
 * builder's setters are only called in the final chain, after every check has passed. isValid and
 * errors report that list, so they are meaningful only after craft has run. The PDB step goes to a
 * configurable chosen from the derived work option, and the non-CDB-to-PDB variant can add to the
 * same errors list.
 */
package oracle.upgrade.autoupgrade.config.crafter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.ConfigUtils;
import oracle.upgrade.autoupgrade.config.DBValidable;
import oracle.upgrade.autoupgrade.config.OracleHomeValidator;
import oracle.upgrade.autoupgrade.config.RACDetails;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.SourceDBValidator;
import oracle.upgrade.autoupgrade.config.TargetCDBValidator;
import oracle.upgrade.autoupgrade.config.TuneSettingsParser;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.autoupgrade.config.pdbs.Non2PDB;
import oracle.upgrade.autoupgrade.config.pdbs.PDBConfigurable;
import oracle.upgrade.autoupgrade.config.pdbs.StandardProcessor;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.DBType;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.pojos.RACPojo;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CatctlValidArgs;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DbCpu;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Gathers validation errors instead of throwing, so a caller can run craft and then decide from
 * isValid whether to use the builder.
 */
public class HalfUpgCreator implements Crafteable {

    /**
     * Never cleared, so it holds every failure from every craft call on this instance. It is also
     * passed by reference to Non2PDB, which can append to it.
     */
    private final List<String> errors = new ArrayList<>();
    private final Language lang = Language.getInstance();

    @Override
    public void craft(String dbEntry, UpgradeConfigBuilder configBuilder, SettingsGear gear) {

        // A new validator is built on each call from the gear's logger and deploy mode, so no
        // validator state is carried between entries.
        UpgLogger logger = gear.getLogger();
        DeployMode deployMode = gear.getDeployMode();
        UpgradeConfigValidator ucv = new UpgradeConfigValidator(logger, deployMode);

        logger.info(lang.txt("UCM_4", dbEntry));
        logger.debug("dbEntry " + dbEntry);
        // These values must already be on the builder when craft is called. They are only read
        // here, and drive the CDB, version and clone decisions below.
        String oracleSid = configBuilder.getSid();
        List<Container> pdbs = configBuilder.getPdbList();
        String version = configBuilder.getDbVersion();
        boolean isCDB = configBuilder.isCdb();
        List<ClonedDB> clonedDbs = configBuilder.getClonedDBs();

        // Extract configuration variables
        String startTime = ConfigParameters.startTime.getValue(dbEntry);
        // Parameters that are not set come back as the string "N/A". Later checks compare against
        // it, for example for log_dir, target_cdb and the database unique name.
        String checklist = ConfigParameters.checkList.getValue(dbEntry);
        String upgradeNode = ConfigParameters.upgradeNode.getValue(dbEntry);
        String targetTnsAdminDir = ConfigParameters.targetTnsAdminDir.getValue(dbEntry);
        String targetLdapAdminDir = ConfigParameters.targetLdapAdminDir.getValue(dbEntry);
        String rawRunUtlrp = ConfigParameters.runUtlrp.getValue(dbEntry);
        String rawTuneSetting = ConfigParameters.tune_setting.getValue(dbEntry);
        String rawTimezoneUpg = ConfigParameters.timezoneUpg.getValue(dbEntry);
        String delDuringUpgradePfile = ConfigParameters.delDuringUpg.getValue(dbEntry);
        String addDuringUpgradePfile = ConfigParameters.addDuringUpg.getValue(dbEntry);
        String delAfterUpgradePfile = ConfigParameters.delAfterUpg.getValue(dbEntry);
        String addAfterUpgradePfile = ConfigParameters.addAfterUpg.getValue(dbEntry);
        String customEnv = ConfigParameters.env.getValue(dbEntry);
        String targetCdb = ConfigParameters.targetCdb.getValue(dbEntry);
        String rawEnableLocalUndo = ConfigParameters.enableLocalUndo.getValue(dbEntry);
        String rawLogsDirectory = ConfigParameters.logsDirectory.getValue(dbEntry);
        String targetHome = ConfigParameters.targetHome.getValue(dbEntry);
        String rawTargetBase = ConfigParameters.targetBase.getValue(dbEntry);
        String rawTargetVersion = ConfigParameters.targetVersion.getValue(dbEntry);
        String catctlOptions = ConfigParameters.catctlOptions.getValue(dbEntry);
        String rawRaiseCompatible = ConfigParameters.raiseCompatible.getValue(dbEntry);

        // The gear supplies the source validator for this entry. A unique name of "N/A" means the
        // source database could not be resolved, and nothing else can be checked without it.
        SourceDBValidator dbValidator = gear.getValidator(dbEntry);
        String dbName = dbValidator.getDbUniqueName();
        logger.debug("validating database unique name [" + dbEntry + "]");
        if (dbName.equals("N/A")) {
            logger.error(lang.entxt("UCM_37", dbEntry));
            errors.add(lang.txt("UCM_37", dbEntry));
            return;
        }

        SourceDBValidator dbValidatorTargetCDB = null;

        // Target home details are gathered once and reused for the log directory default, the
        // target base, the target version and the read-only home flags. No target CDB validator is
        // passed here.
        OracleHomeValidator.OHDetails targetHomeDetails = new OracleHomeValidator(targetHome, dbName, dbValidatorTargetCDB, logger).runAllUtilities();

        logger.debug("validating DB logs directory [" + dbEntry + "]");
        String logsDirectory;
        // Order of preference for the log directory: the entry's own log_dir, then the global log
        // directory, then a default under the target home's ORACLE_BASE. For example, with base
        // /u01/app on Unix the default is /u01/app/cfgtoollogs/autoupgrade.
        if (rawLogsDirectory.equals("N/A")) {
            if (gear.isGlobalLogDirSet()) {
                // Use global instead if set
                logsDirectory = gear.getGlobalLogsBase();
            } else {
                logsDirectory = String.join(Constants.FILE_SEP, targetHomeDetails.getOraBase(), "cfgtoollogs", "autoupgrade");
            }
        } else {
            // Only a locally given directory is checked here. The global and default paths are
            // used without this check.
            if (!Utilities.validateLogDirectory(rawLogsDirectory, "log_dir", logger)) {
                logger.error(lang.entxt("UCM_27", "log_dir", dbEntry));
                errors.add(lang.txt("UCM_27", "log_dir", dbEntry));
                return;
            } else {
                logsDirectory = rawLogsDirectory;
            }
        }
        logger.debug("deriving target ORACLE_BASE [" + dbEntry + "]");
        // A null result means the base could not be derived. The message names the orabase tool
        // inside the target home (for example /u01/app/19/bin/orabase, with .exe added on Windows)
        // and the global user log.
        String targetBase = ucv.findTargetBase(targetHome, targetHomeDetails, dbName, oracleSid, rawTargetBase);
        if (targetBase == null) {
            String oraBaseUtil = String.join(Constants.FILE_SEP, targetHome, "bin", "orabase" + (Constants.IS_WINDOWS ? ".exe" : ""));
            String globalUserLog = String.join(Constants.FILE_SEP, gear.getLogsBase(), "autoupgrade_user.log");
            logger.error(lang.entxt("UCM_20", oraBaseUtil, dbEntry, globalUserLog));
            errors.add(lang.txt("UCM_20", oraBaseUtil, dbEntry, globalUserLog));
            return;
        }
        logger.debug("validating target ORACLE_BASE directory [" + dbEntry + "]");
        if (!Utilities.validateDirectory(targetBase, "target_base", logger)) {
            logger.error(lang.entxt("UCM_27", "target_base", dbEntry));
            errors.add(lang.txt("UCM_27", "target_base", dbEntry));
            return;
        }
        logger.debug("Getting Database Edition [" + dbEntry + "]");
        // The edition is looked up using the source version taken from the builder.
        DbEdition dbEdition = dbValidator.getDbEdition(version);

        logger.debug("finding database compatible [" + dbEntry + "]");
        String compatible = dbValidator.findDBCompatible();
        if (compatible == null) {
            logger.error(lang.entxt("UCM_23", dbEntry));
            errors.add(lang.txt("UCM_23", dbEntry));
            return;
        }

        logger.debug("finding source trace directory path [" + dbEntry + "]");
        String traceDir = dbValidator.findTraceDir();
        if (traceDir == null) {
            logger.error(lang.entxt("UCM_56", dbEntry));
            errors.add(lang.txt("UCM_56", dbEntry));
            return;
        }

        logger.debug("finding instance name [" + dbEntry + "]");
        String instanceName = dbValidator.findInstanceName();
        if (instanceName == null) {
            logger.error(lang.entxt("UCM_25", dbEntry));
            errors.add(lang.txt("UCM_25", dbEntry));
            return;
        }
        logger.debug("determining target version [" + dbEntry + "]");
        // A null result and "N/A" are both rejected. Then the found version is checked on its own,
        // and both failures give the same target_version message.
        String targetVersion = ucv.findTargetVersion(rawTargetVersion, targetHomeDetails, oracleSid);
        if (targetVersion == null || targetVersion.equals("N/A")) {
            logger.error(lang.entxt("UCM_18", "target_version", dbEntry));
            errors.add(lang.txt("UCM_18", "target_version", dbEntry));
            return;
        }

        logger.debug("validating target version [" + dbEntry + "]");
        if (!ucv.validateTargetVersion(targetVersion)) {
            logger.error(lang.entxt("UCM_18", "target_version", dbEntry));
            errors.add(lang.txt("UCM_18", "target_version", dbEntry));
            return;
        }
        logger.debug("validating catctl options [" + dbEntry + "]");
        // Filled as an out-parameter by validateCatctlOptions. The options are checked against the
        // target version, so they can only be checked after that version is settled.
        Map<CatctlValidArgs, String> catctlOptionsMap = new HashMap<>();
        if (!ucv.validateCatctlOptions(catctlOptions, catctlOptionsMap, logger, targetVersion)) {
            logger.error(lang.entxt("UCM_18", "catctl_options", dbEntry));
            errors.add(lang.txt("UCM_18", "catctl_options", dbEntry));
            return;
        }
        String targetOracleBaseConfig = targetHomeDetails.getOraBaseConfig();
        String targetOracleHomeReadOnly = targetHomeDetails.getOraBaseHome();
        // The home counts as read-only when its base config path differs from the home itself.
        // This is worked out before the "N/A" check, but craft returns before the flag is used if
        // that check fails.
        boolean isTargetOracleHomeReadOnly = (!targetOracleBaseConfig.equals(targetHome));
        if (targetOracleHomeReadOnly.equals("N/A")) {
            logger.error(lang.entxt("UCM_32", dbEntry));
            errors.add(lang.txt("UCM_32", dbEntry));
            return;
        }
        logger.debug("validating tune_setting run flag [" + dbEntry + "]");
        // Tune settings have no failure path here. The parsed map feeds both the deploy option and
        // the builder.
        Map<TuneSetting, String> tuneSetting = TuneSettingsParser.newInstance(rawTuneSetting).mapTuneSettings();

        if (targetOracleBaseConfig.equals("N/A")) {
            logger.error(lang.entxt("UCM_33", dbEntry));
            errors.add(lang.txt("UCM_33", dbEntry));
            return;
        }

        // The work option depends on whether the source is a CDB, whether target_cdb is set, the
        // source and target versions, any clones and the tune settings.
        WorkOption option = ConfigUtils.deriveDeployOption(isCDB, !targetCdb.equals("N/A"), version, targetVersion, clonedDbs, tuneSetting);

        // The CDB root is included only for the normal option, and only when preupgrade is not set
        // to exclude it.
        boolean includeCDBRoot = (option == WorkOption.normal && !gear.isPreupgradeExcludeCDBROOT());
        // Get PDB option
        PDBConfigurable pdbConfigurable = createConfigurable(dbEntry, pdbs, logger, ucv, oracleSid,
                dbName, option, gear);
        // Non2PDB can write to the errors list during execute, so the list is checked right after
        // to stop before any later check.
        Map<Container, PDBOptions> pdbOptions = pdbConfigurable.execute();

        if (errors.size() > 0) {
            return;
        }

        logger.debug("validating start time [" + dbEntry + "]");
        if (!ucv.validateStartTime(startTime)) {
            logger.error(lang.entxt("UCM_18", "start_time", dbEntry));
            errors.add(lang.txt("UCM_18", "start_time", dbEntry));
            return;
        }

        logger.debug("validating checklist file [" + dbEntry + "]");
        if (!ucv.validateCheckListFile(checklist)) {
            logger.error(lang.entxt("UCM_18", "checklist", dbEntry));
            errors.add(lang.txt("UCM_18", "checklist", dbEntry));
            return;
        }

        logger.debug("validating utlrp run flag [" + dbEntry + "]");
        // The yes/no checks take the entry's local key, which is used for reporting, and return
        // the value passed to the builder. No error is added for these flags here.
        String runUtlrp = ucv.validateYesNoValue(ConfigParameters.runUtlrp.getLocalKey(dbEntry), rawRunUtlrp);

        logger.debug("validating time zone upgrade run flag [" + dbEntry + "]");
        String timeZoneUpg = ucv.validateYesNoValue(ConfigParameters.timezoneUpg.getLocalKey(dbEntry), rawTimezoneUpg);

        logger.debug("validating custom environment [" + dbEntry + "]");
        if (!ucv.validateCustomEnv(customEnv)) {
            logger.error(lang.entxt("UCM_29", dbEntry));
            errors.add(lang.txt("UCM_29", dbEntry));
            return;
        }

        logger.debug("validating enable_local_undo flag [" + dbEntry + "]");
        // On a non-CDB, enable_local_undo set on the entry itself is an error. A value that comes
        // from somewhere else is not an error: YES is only logged with UCM_48, and the value is
        // forced to NO.
        if (ConfigParameters.enableLocalUndo.isDefinedLocally(dbEntry) && !isCDB) {
            logger.error(lang.entxt("UCM_47", dbEntry));
            errors.add(lang.txt("UCM_47", dbEntry));
            return;
        }
        String enableLocalUndoConfig = ucv.validateYesNoValue(ConfigParameters.enableLocalUndo.getLocalKey(dbEntry), rawEnableLocalUndo);
        String enableLocalUndo;
        if (isCDB) {
            enableLocalUndo = enableLocalUndoConfig;
        } else {
            // force to no for non-CDB
            if (enableLocalUndoConfig.toUpperCase(Locale.ENGLISH).equals("YES")) {
                logger.info(lang.entxt("UCM_48", oracleSid), lang.txt("UCM_48", oracleSid));
            }
            enableLocalUndo = "NO";
        }

        // Source cluster details come from the target home, the source version and the source
        // validator.
        RACPojo racPojo = new RACDetails(logger, targetHome, version, dbValidator).buildPojo();
        RACPojo targetClusterInfo;

        // A standalone source, or no target CDB, gives a single-node standalone description built
        // from the SID and upgrade node. Otherwise the target CDB itself is queried, using the
        // target version.
        if (racPojo.getDbType() == DBType.STANDALONE || targetCdb.equals("N/A")) {
            targetClusterInfo = new RACPojo.RACPojoBuilder()
                    .nodes(Collections.singletonList(new Instance(oracleSid, upgradeNode, "null")))
                    .dbType(DBType.STANDALONE)
                    .isClusterwareResource(false)
                    .tnsRAC("N/A")
                    .oracleUnqName("N/A")
                    .build();
        } else {
            DBValidable targetCDBV = new TargetCDBValidator(targetCdb, targetHome, gear, logger);
            targetClusterInfo = new RACDetails(logger, targetHome, targetVersion, targetCDBV).buildPojo();
        }

        // The manage_network_files value is read straight from the entry. A null result means it
        // was not accepted.
        NetworkFileOption networkFileOption = ucv.validateNetworkFileOption(ConfigParameters.manageNetworkFiles.getValue(dbEntry));
        if (networkFileOption == null) {
            logger.error(lang.entxt("UCM_57", dbEntry));
            errors.add(lang.txt("UCM_57", dbEntry));
            return;
        }
        String raiseCompatible = ucv.validateYesNoValue(ConfigParameters.raiseCompatible.getLocalKey(dbEntry), rawRaiseCompatible);

        String rawSkipTdeKeyImport = ConfigParameters.skipTdeKeyImport.getValue(dbEntry);
        String skipTdeKeyImport = ucv.validateYesNoValue(ConfigParameters.skipTdeKeyImport.getLocalKey(dbEntry), rawSkipTdeKeyImport);


        logger.debug("finding database cpu_count [" + dbEntry + "]");
        // CPU information is the last query to the source database. A null result stops the build
        // like the other lookups.
        DbCpu cpuInfo = dbValidator.findCpuInfo();
        if (cpuInfo == null) {
            logger.error(lang.entxt("UCM_65", dbEntry));
            errors.add(lang.txt("UCM_65", dbEntry));
            return;
        }

        logger.debug("creating UpgradeConfig object for [" + dbEntry + "]");
        // Both the entry's own pfile lists and the global ones are stored, so later stages can
        // combine them. Classic preupgrade is turned on whenever the gear has a preupgrade
        // setting.
        configBuilder
                .pdbOptions(pdbOptions)
                .includeCDBRoot(includeCDBRoot)
                .workOption(option)
                .dbName(dbName)
                .compatible(compatible)
                .traceDir(traceDir)
                .startTime(startTime)
                .targetHomeForUpgradeMode(targetHome)
                .targetBase(targetBase)
                .logDir(logsDirectory)
                .upgradeNode(upgradeNode)
                .targetTnsAdminDir(targetTnsAdminDir)
                .targetLdapAdminDir(targetLdapAdminDir)
                .localDelDuringUpgradePFiles(delDuringUpgradePfile)
                .localAddDuringUpgradePFiles(addDuringUpgradePfile)
                .localDelAfterUpgradePFiles(delAfterUpgradePfile)
                .localAddAfterUpgradePFiles(addAfterUpgradePfile)
                .globalDelDuringUpgradePFiles(ConfigParameters.delDuringUpg.getGlobalValue())
                .globalAddDuringUpgradePFiles(ConfigParameters.addDuringUpg.getGlobalValue())
                .globalDelAfterUpgradePFiles(ConfigParameters.delAfterUpg.getGlobalValue())
                .globalAddAfterUpgradePFiles(ConfigParameters.addAfterUpg.getGlobalValue())
                .setGlobalUpgradeXML(ConfigParameters.upgradeXML.getGlobalValue())
                .checkListFile(checklist)
                .runUtlrp(runUtlrp)
                .tuneSetting(tuneSetting)
                .runTimeZoneUpg(timeZoneUpg)
                .targetVersion(targetVersion)
                .instanceName(instanceName)
                .customEnv(customEnv)
                .isRaiseCompatible(raiseCompatible)
                .dbEdition(dbEdition)
                .targetCdb(targetCdb)
                .isTargetOHReadOnly(isTargetOracleHomeReadOnly)
                .targetOHReadOnly(targetOracleHomeReadOnly)
                .targetOracleBaseConfig(targetOracleBaseConfig)
                .enableLocalUndo(enableLocalUndo)
                .setClassicPreupgrade(gear.getPreupgrade() != null)
                .catctlOptions(catctlOptionsMap)
                .racPojo(racPojo)
                .targetClusterInfo(targetClusterInfo)
                .setNetworkFileOption(networkFileOption)
                .skipTdeKeyImport(skipTdeKeyImport);

    }

    @Override
    public boolean isValid() {
        // Also true before craft has ever run, because the list starts empty.
        return this.errors.size() == 0;
    }

    @Override
    public List<String> errors() {
        // Returns the live list rather than a copy, so callers see errors added later and can
        // change the list.
        return this.errors;
    }

    /**
     * Creates correct PDB configurable
     *
     * @param dbEntry
     * @param dbList
     * @param logger
     * @param ucv
     * @param oracleSid
     * @param dbUniqueName
     * @param option
     * @param gear
     */
    private PDBConfigurable createConfigurable(String dbEntry, List<Container> dbList,
                                               UpgLogger logger, UpgradeConfigValidator ucv, String oracleSid,
                                               String dbUniqueName, WorkOption option, SettingsGear gear) {

        PDBConfigurable ret;

        // Only noncdb2pdb gets a processor that reads the PDB list and shares the errors list.
        // Every other option gets a StandardProcessor built with no arguments.
        switch (option) {
            case noncdb2pdb:
                ret = new Non2PDB(dbEntry, dbList, logger, ucv, oracleSid, dbUniqueName, errors, gear);
                break;
            default:
                ret = new StandardProcessor();
                break;
        }
        return ret;
    }
}
