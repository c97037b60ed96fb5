/*
 * Validates one database entry of the configuration, identified by a prefix, and, when every check
 * passes, fills the shared UpgradeConfigBuilder with the resolved settings for that entry. craft
 * reads the raw parameter values for the prefix from ConfigParameters. It asks the
 * SourceDBValidator held by the gear about the source database and inspects the source and target
 * Oracle homes with OracleHomeValidator. Most failed checks log an error, append a localized
 * message to the errors list and return at once; a few throw ConfigurationError instead. The
 * derived WorkOption picks a PDBConfigurable through createConfigurable, and some of those
 * processors write into the same errors list, so isValid and errors report both sources of
 * failure. The builder only receives values in the final chained call, so an early return leaves
 * it as craft found it.
 */
package oracle.upgrade.autoupgrade.config.crafter;

import java.io.IOException;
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
import oracle.upgrade.autoupgrade.config.pdbs.UnplugPlugger;
import oracle.upgrade.autoupgrade.config.pdbs.UnplugRelocate;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.DBType;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.pojos.RACPojo;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.collect.Multimap;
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
import oracle.upgrade.commons.pojos.PatchRecord;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.UserAction;
import oracle.upgrade.commons.rac.ClusterwareUtils;

/**
 * A single instance keeps its errors list for its whole life: messages from one craft call stay in
 * the list, and a later call would stop at the post-PDB errors check if any remain.
 */
public class FullUpgCreator implements Crafteable {

    /**
     * Passed by reference to UnplugPlugger and Non2PDB, so PDB-level failures land here too; an
     * empty list is what isValid reports as success.
     */
    private final List<String> errors = new ArrayList<String>();
    /**
     * In most checks below, entxt builds the text sent to the logger and txt builds the text
     * stored in errors, both from the same message key and arguments.
     */
    private final Language lang = Language.getInstance();

    @Override
    public void craft(String prefix, UpgradeConfigBuilder builder, SettingsGear gear) {

        UpgLogger logger = gear.getLogger();
        logger.debug(this.getClass().getName());

        DeployMode deployMode = gear.getDeployMode();
        // One validator instance carries the deploy mode and is reused for every yes/no flag,
        // action, version and option check in this method, and is also handed to the PDB
        // processors.
        UpgradeConfigValidator ucv = new UpgradeConfigValidator(logger, deployMode);

        logger.info(lang.txt("UCM_4", prefix));

        logger.debug("dbEntry " + prefix);
        // These values are read back from the builder rather than from ConfigParameters; craft
        // only writes to the builder at the very end.
        String oracleSid = builder.getSid();
        String sourceHome = builder.getSourceHome();
        List<Container> pdbs = builder.getPdbList();
        String version = builder.getDbVersion();
        boolean isCDB = builder.isCdb();
        String tnsAdmin = builder.getSourceTnsAdminDir();
        String ldapAdmin = builder.getSourceLdapAdminDir();
        List<ClonedDB> clonedDbs = builder.getClonedDBs();

        // Raw values for this entry; the string "N/A" serves as the "not set" marker, which is why
        // the checks below compare against it instead of null.
        String startTime = ConfigParameters.startTime.getValue(prefix);
        String checklist = ConfigParameters.checkList.getValue(prefix);
        String upgradeNode = ConfigParameters.upgradeNode.getValue(prefix);
        String targetTnsAdminDir = ConfigParameters.targetTnsAdminDir.getValue(prefix);
        String targetLdapAdminDir = ConfigParameters.targetLdapAdminDir.getValue(prefix);
        String rawRunUtlrp = ConfigParameters.runUtlrp.getValue(prefix);
        String rawTuneSetting = ConfigParameters.tune_setting.getValue(prefix);
        String rawTimezoneUpg = ConfigParameters.timezoneUpg.getValue(prefix);
        String delDuringUpgradePfile = ConfigParameters.delDuringUpg.getValue(prefix);
        String addDuringUpgradePfile = ConfigParameters.addDuringUpg.getValue(prefix);
        String delAfterUpgradePfile = ConfigParameters.delAfterUpg.getValue(prefix);
        String addAfterUpgradePfile = ConfigParameters.addAfterUpg.getValue(prefix);
        String rawBeforeAction = ConfigParameters.beforeAction.getValue(prefix);
        String rawAfterAction = ConfigParameters.afterAction.getValue(prefix);
        String rawRevertBeforeAction = ConfigParameters.revertBeforeAction.getValue(prefix);
        String rawRevertAfterAction = ConfigParameters.revertAfterAction.getValue(prefix);
        String customEnv = ConfigParameters.env.getValue(prefix);
        String targetCdb = ConfigParameters.targetCdb.getValue(prefix);
        String rawEnableLocalUndo = ConfigParameters.enableLocalUndo.getValue(prefix);
        String rawLogsDirectory = ConfigParameters.logsDirectory.getValue(prefix);
        String targetHome = ConfigParameters.targetHome.getValue(prefix);
        String rawTargetBase = ConfigParameters.targetBase.getValue(prefix);
        String rawTargetVersion = ConfigParameters.targetVersion.getValue(prefix);
        String rawRemoveUnderParam = ConfigParameters.removeUnderscoreParameters.getValue(prefix);
        String rawDropGRPAfterUpgrade = ConfigParameters.dropGRPAfterUpgrade.getValue(prefix);
        String rawRestoration = ConfigParameters.restoration.getValue(prefix);
        String rawRaiseCompatible = ConfigParameters.raiseCompatible.getValue(prefix);
        String rawDeferStandbyLogShipping = ConfigParameters.deferStandbyLogShipping.getValue(prefix);
        String catctlOptions = ConfigParameters.catctlOptions.getValue(prefix);
        SourceDBValidator sourceDBValidator = gear.getValidator(prefix);

        String dbName = sourceDBValidator.getDbUniqueName();
        logger.debug("validating database unique name [" + prefix + "]");
        // Every later lookup depends on the unique name, so an "N/A" here records UCM_37 and stops
        // before any home is inspected.
        if (dbName.equals("N/A")) {
            logger.error(lang.entxt("UCM_37", prefix));
            errors.add(lang.txt("UCM_37", prefix));
            return;
        }

        // Stays null when target_cdb is not set; that null is then handed to the target
        // OracleHomeValidator and makes targetOnDG false.
        SourceDBValidator dbValidatorTargetCDB = null;
        if (!targetCdb.equals("N/A")) {
            dbValidatorTargetCDB = new SourceDBValidator(
                    targetHome, targetCdb,
                    targetTnsAdminDir, targetLdapAdminDir,
                    gear, deployMode, logger, true);
        }

        // Each home is inspected once; the returned details supply the Oracle base, the base
        // config path and the base home used further down.
        OracleHomeValidator.OHDetails sourceHomeDetails = new OracleHomeValidator(sourceHome, dbName, sourceDBValidator, logger).runAllUtilities();
        OracleHomeValidator.OHDetails targetHomeDetails = new OracleHomeValidator(targetHome, dbName, dbValidatorTargetCDB, logger).runAllUtilities();
        final boolean targetOnDG = dbValidatorTargetCDB != null ? dbValidatorTargetCDB.isStandby() : false;

        logger.debug("deriving source oracle_base [" + prefix + "]");

        String sourceBase = sourceHomeDetails.getOraBase();
        // The message points at the orabase utility under the home, for example a source home of
        // /u01/db gives /u01/db/bin/orabase, or orabase.exe on Windows, plus the global user log
        // path.
        if (sourceBase.equals("N/A")) {
            String oraBaseUtil = String.join(Constants.FILE_SEP, sourceHome, "bin",
                    "orabase" + (Constants.IS_WINDOWS ? ".exe" : ""));
            String globalUserLog = String.join(Constants.FILE_SEP, gear.getLogsBase(), "autoupgrade_user.log");
            logger.error(lang.entxt("UCM_20", oraBaseUtil, prefix, globalUserLog));
            errors.add(lang.txt("UCM_20", oraBaseUtil, prefix, globalUserLog));
            return;
        }

        logger.debug("validating source ORACLE_BASE directory [" + prefix + "]");
        // An unusable source base is recorded as an error, while the same failure for target_base
        // further down throws instead.
        if (!Utilities.validateDirectory(sourceBase, "source_base", logger)) {
            logger.error(lang.entxt("UCM_27", "source_base", prefix));
            errors.add(lang.txt("UCM_27", "source_base", prefix));
            return;
        }

        String traceDir;
        String logsDirectory, targetBase;
        logger.debug("validating DB logs directory [" + prefix + "]");
        // Log directory precedence: a local log_dir wins, then a global log dir from the gear,
        // then sourceBase/cfgtoollogs/autoupgrade, for example /u01/base/cfgtoollogs/autoupgrade.
        if (rawLogsDirectory.equals("N/A")) {
            if (gear.isGlobalLogDirSet())
                logsDirectory = gear.getGlobalLogsBase();
            else
                logsDirectory = String.join(Constants.FILE_SEP, sourceHomeDetails.getOraBase(),
                        "cfgtoollogs", "autoupgrade");
        } else {
            // A local log_dir that fails validation throws ConfigurationError rather than being
            // added to errors, so the caller sees an exception for this case.
            if (Utilities.validateLogDirectory(rawLogsDirectory, "log_dir", logger))
                logsDirectory = rawLogsDirectory;
            else
                throw new ConfigurationError(lang.txt("UCM_27","log_dir",prefix));
        }

        // The target base is only derived and checked in DEPLOY mode; every other mode stores the
        // literal "N/A" in the builder.
        if (deployMode == DeployMode.DEPLOY) {
            logger.debug("deriving target ORACLE_BASE [" + prefix + "]");
            // findTargetBase combines the target home details with the raw target_base value; a
            // null result means no base could be derived and is reported with the same orabase
            // message as the source side.
            targetBase = ucv.findTargetBase(targetHome, targetHomeDetails, dbName, oracleSid, rawTargetBase);

            if (targetBase == null) {
                String oraBaseUtil = String.join(Constants.FILE_SEP, targetHome, "bin",
                        "orabase" + (Constants.IS_WINDOWS ? ".exe" : ""));
                String globalUserLog = String.join(Constants.FILE_SEP, gear.getLogsBase(), "autoupgrade_user.log");
                logger.error(lang.entxt("UCM_20", oraBaseUtil, prefix, globalUserLog));
                errors.add(lang.txt("UCM_20", oraBaseUtil, prefix, globalUserLog));
                return;
            }

            logger.debug("validating target ORACLE_BASE directory [" + prefix + "]");
            if (!Utilities.validateDirectory(targetBase, "target_base", logger)) {
                throw new ConfigurationError(lang.txt("UCM_27","target_base", prefix));
            }
        } else {
            targetBase = "N/A";
        }

        String runUtlrp;
        Map<TuneSetting, String> tuneSetting;
        String runTimeZoneUpg;

        // These four flags are normalized up front; their results are compared later against "YES"
        // and "NO" case-insensitively, for example in the raise_compatible and drop_grp check.
        final String removeUnderParam = ucv.validateYesNoValue(ConfigParameters.removeUnderscoreParameters.getLocalKey(prefix), rawRemoveUnderParam);
        final String raiseCompatible = ucv.validateYesNoValue(ConfigParameters.raiseCompatible.getLocalKey(prefix), rawRaiseCompatible);
        final String dropGRPAfterUpgrade = ucv.validateYesNoValue(ConfigParameters.dropGRPAfterUpgrade.getLocalKey(prefix), rawDropGRPAfterUpgrade);
        final String deferStandbyLogShipping = ucv.validateYesNoValue(ConfigParameters.deferStandbyLogShipping.getLocalKey(prefix), rawDeferStandbyLogShipping);
        String targetVersion;
        DbEdition dbEdition;
        String compatible;
        String instanceName;
        UserAction beforeAction;
        UserAction afterAction;
        UserAction revertBeforeAction;
        UserAction revertAfterAction;

        logger.debug("looking for before_upgrade action[" + prefix + "]");

        // The four user actions are checked in the order before, after, revert-before,
        // revert-after; the first invalid one records UCM_18 with that parameter's name and stops.
        beforeAction = ucv.validateAction(rawBeforeAction);
        if (!beforeAction.isValid()) {
            logger.error(lang.entxt("UCM_18", ConfigParameters.beforeAction.getName(), prefix));
            errors.add(lang.txt("UCM_18", ConfigParameters.beforeAction.getName(), prefix));
            return;
        }

        logger.debug("looking for after_upgrade action[" + prefix + "]");

        afterAction = ucv.validateAction(rawAfterAction);
        if (!afterAction.isValid()) {
            logger.error(lang.entxt("UCM_18", ConfigParameters.afterAction.getName(), prefix));
            errors.add(lang.txt("UCM_18", ConfigParameters.afterAction.getName(), prefix));
            return;
        }

        logger.debug("looking for before_upgrade action[" + prefix + "]");

        revertBeforeAction = ucv.validateAction(rawRevertBeforeAction);
        if (!revertBeforeAction.isValid()) {
            logger.error(lang.entxt("UCM_18", ConfigParameters.revertBeforeAction.getName(), prefix));
            errors.add(lang.txt("UCM_18", ConfigParameters.revertBeforeAction.getName(), prefix));
            return;
        }

        logger.debug("looking for after_upgrade action[" + prefix + "]");

        revertAfterAction = ucv.validateAction(rawRevertAfterAction);
        if (!revertAfterAction.isValid()) {
            logger.error(lang.entxt("UCM_18", ConfigParameters.revertAfterAction.getName(), prefix));
            errors.add(lang.txt("UCM_18", ConfigParameters.revertAfterAction.getName(), prefix));
            return;
        }

        logger.debug("Getting Database Edition [" + prefix + "]");

        // The edition is taken from the source version and later decides whether the restoration
        // flag is honoured.
        dbEdition = sourceDBValidator.getDbEdition(version);

        logger.debug("finding database compatible [" + prefix + "]");

        // A null compatible value means it could not be found; the entry stops with UCM_23.
        compatible = sourceDBValidator.findDBCompatible();
        if (compatible == null) {
            logger.error(lang.entxt("UCM_23", prefix));
            errors.add(lang.txt("UCM_23", prefix));
            return;
        }

        logger.debug("finding instance name [" + prefix + "]");

        // A null instance name stops the entry with UCM_25; the value is stored in the builder at
        // the end.
        instanceName = sourceDBValidator.findInstanceName();

        if (instanceName == null) {
            logger.error(lang.entxt("UCM_25", prefix));
            errors.add(lang.txt("UCM_25", prefix));
            return;
        }

        logger.debug("determining target version [" + prefix + "]");

        // The target version comes from the raw parameter, the target home details and the SID;
        // both null and "N/A" are rejected with the same target_version error.
        targetVersion = ucv.findTargetVersion(rawTargetVersion, targetHomeDetails, oracleSid);

        if (targetVersion == null || targetVersion.equals("N/A")) {
            logger.error(lang.entxt("UCM_18", "target_version", prefix));
            errors.add(lang.txt("UCM_18", "target_version", prefix));
            return;
        }

        logger.debug("validating target version [" + prefix + "]");
        if (!ucv.validateTargetVersion(targetVersion)) {
            logger.error(lang.entxt("UCM_18", "target_version", prefix));
            errors.add(lang.txt("UCM_18", "target_version", prefix));
            return;
        }

        logger.debug("validating tune_setting run flag [" + prefix + "]");

        // Tune settings are parsed before the work option is derived because deriveDeployOption
        // takes the resulting map as input.
        tuneSetting = TuneSettingsParser.newInstance(rawTuneSetting).mapTuneSettings();

        logger.debug("validating catctl options [" + prefix + "]");
        // The map is filled by validateCatctlOptions as an output argument and is stored in the
        // builder unchanged; validation depends on the target version found above.
        Map<CatctlValidArgs, String> catctlOptionsMap = new HashMap<CatctlValidArgs, String>();
        if (!ucv.validateCatctlOptions(catctlOptions, catctlOptionsMap, logger, targetVersion)) {
            logger.error(lang.entxt("UCM_18", "catctl_options", prefix));
            errors.add(lang.txt("UCM_18", "catctl_options", prefix));
            return;
        }

        // The work option depends on whether the source is a CDB, whether a target CDB is named,
        // both versions, any cloned databases and the tune settings.
        WorkOption option = ConfigUtils.deriveDeployOption(isCDB, !targetCdb.equals("N/A"), version, targetVersion, clonedDbs, tuneSetting);
        // CDB$ROOT is included only for an in-place upgrade and only when the gear does not ask
        // preupgrade to exclude it.
        final boolean includeCDBRoot = option.isInPlaceUpgrade() && !gear.isPreupgradeExcludeCDBROOT();

        // Unplug/plug with an empty PDB list has nothing to move, so the entry is rejected with
        // UCM_49.
        if (option == WorkOption.unplugPlug && pdbs.size() == 0) {
            logger.error(lang.entxt("UCM_49", prefix));
            errors.add(lang.txt("UCM_49", prefix));
            return;
        }

        // The base config path and the base home come from the orabase utilities run by
        // OracleHomeValidator for each home.
        final String targetOracleBaseConfig = targetHomeDetails.getOraBaseConfig();
        final String targetOracleHomeReadOnly = targetHomeDetails.getOraBaseHome();
        final String sourceOracleBaseConfig = sourceHomeDetails.getOraBaseConfig();
        final String sourceOracleHomeReadOnly = sourceHomeDetails.getOraBaseHome();

        // A home counts as read-only when its base config path differs from the home path; for
        // example home /u01/db with config /u01/base gives true, and config /u01/db gives false.
        final boolean isTargetOracleHomeReadOnly = !targetOracleBaseConfig.equals(targetHome);
        final boolean isSourceOracleHomeReadOnly = !sourceOracleBaseConfig.equals(sourceHome);

        // Missing target home details matter only when deploying; the source-side checks right
        // after apply in every mode.
        if (deployMode == DeployMode.DEPLOY) {
            if (targetOracleHomeReadOnly.equals("N/A")) {
                logger.error(lang.entxt("UCM_32", prefix));
                errors.add(lang.txt("UCM_32", prefix));
                return;
            } else if (targetOracleBaseConfig.equals("N/A")) {
                logger.error(lang.entxt("UCM_33", prefix));
                errors.add(lang.txt("UCM_33", prefix));
                return;
            }
        }

        if (sourceOracleBaseConfig.equals("N/A")) {
            logger.error(lang.entxt("UCM_34", prefix));
            errors.add(lang.txt("UCM_34", prefix));
            return;
        } else if (sourceOracleHomeReadOnly.equals("N/A")) {
            logger.error(lang.entxt("UCM_35", prefix));
            errors.add(lang.txt("UCM_35", prefix));
            return;
        }

        String restoration;

        // Restoration is honoured only for EE and CORE_EE; even there unplugPlug forces it to NO
        // with an info message, and every other edition gets NO with UCM_44 for noncdb20 or UCM_31
        // otherwise.
        if (dbEdition == DbEdition.EE || dbEdition == DbEdition.CORE_EE) {

            // when dbEdition is EE restoration option should set value
            final String tmpRestoration = ucv.validateYesNoValue(ConfigParameters.restoration.getLocalKey(prefix), rawRestoration);

            if (option == WorkOption.unplugPlug && tmpRestoration.equalsIgnoreCase("YES")) {
                logger.info(lang.entxt("UCM_46", oracleSid), lang.txt("UCM_46", oracleSid));
                restoration = "NO";
            } else {
                restoration = tmpRestoration;
            }
        } else {
            if (option == WorkOption.noncdb20) {
                logger.info(lang.entxt("UCM_44", oracleSid, targetCdb), lang.txt("UCM_44", oracleSid, targetCdb));
            } else {
                logger.info(lang.entxt("UCM_31"), lang.txt("UCM_31"));
            }
            restoration = "NO";
        }

        // The processor chosen by the work option returns the per-container options stored in the
        // builder; UnplugPlugger and Non2PDB may also add to errors while executing.
        final PDBConfigurable pconfigurable = createConfigurable(prefix, pdbs, logger, ucv, oracleSid, dbName, option, gear);
        Map<Container, PDBOptions> pdbOptions = pconfigurable.execute();

        // The PDB processors report problems through the shared errors list rather than a return
        // value, so the list is checked right after execute.
        if (errors.size() > 0) {
            return;
        }

        logger.debug("validating start time [" + prefix + "]");
        if (!ucv.validateStartTime(startTime)) {
            logger.error(lang.entxt("UCM_18", "start_time", prefix));
            errors.add(lang.txt("UCM_18", "start_time", prefix));
            return;
        }

        logger.debug("validating checklist file [" + prefix + "]");

        if (!ucv.validateCheckListFile(checklist)) {
            logger.error(lang.entxt("UCM_18", "checklist", prefix));
            errors.add(lang.txt("UCM_18", "checklist", prefix));
            return;
        }

        logger.debug("validating utlrp run flag [" + prefix + "]");

        // Both yes/no flags are validated only after PDB processing succeeded and go straight to
        // the builder.
        runUtlrp = ucv.validateYesNoValue(ConfigParameters.runUtlrp.getLocalKey(prefix), rawRunUtlrp);

        logger.debug("validating time zone upgrade run flag [" + prefix + "]");

        runTimeZoneUpg = ucv.validateYesNoValue(ConfigParameters.timezoneUpg.getLocalKey(prefix), rawTimezoneUpg);

        logger.debug("validating custom environment [" + prefix + "]");

        if (!ucv.validateCustomEnv(customEnv)) {
            logger.error(lang.entxt("UCM_29", prefix));
            errors.add(lang.txt("UCM_29", prefix));
            return;
        }

        logger.debug("Getting patch information");

        // Patch data is gathered for the listed PDBs as well; a null result means it could not be
        // read and stops the entry with UCM_36.
        Multimap<String, PatchRecord> patches = sourceDBValidator.findPatchInfo(pdbs, isCDB, version, false);
        if (patches == null) {
            logger.error(lang.entxt("UCM_36", prefix));
            errors.add(lang.txt("UCM_36", prefix));
            return;
        }

        logger.debug("validating enable_local_undo flag [" + prefix + "]");
        // Only a locally defined enable_local_undo on a non-CDB is an error; a value inherited
        // from the global settings is tolerated and handled below.
        if ((ConfigParameters.enableLocalUndo.isDefinedLocally(prefix)) && (!isCDB)) {
            logger.error(lang.entxt("UCM_47", prefix));
            errors.add(lang.txt("UCM_47", prefix));
            return;
        }

        String enableLocalUndo;

        // For a non-CDB the value is always forced to NO, and a YES coming from the global setting
        // only produces the UCM_48 info message.
        String enableLocalUndoConfig = ucv.validateYesNoValue(ConfigParameters.enableLocalUndo.getLocalKey(prefix), rawEnableLocalUndo);
        if (isCDB) {
            enableLocalUndo = enableLocalUndoConfig;
        } else {
            if (enableLocalUndoConfig.toUpperCase(Locale.ENGLISH).equals("YES")) {
                logger.info(lang.entxt("UCM_48", oracleSid), lang.txt("UCM_48", oracleSid));
            }
            enableLocalUndo = "NO";
        }

        // Get information about sourceDB RAC
        final RACPojo sourceDBRacInfo = new RACDetails(logger, sourceHome, version, sourceDBValidator).buildPojo();
        final RACPojo targetClusterInfo;
        // Create the RAC information with the same Oracle SID.
        // If we are checking a database that is part of a cluster, then the pojo will be initialized with the proper 
        // nodes of this cluster. Otherwise we only initialize it with the same database name as SOURCE 
        // and only the instance in the upgrade node.
        if (sourceDBRacInfo.isClusterwareResource() && !targetCdb.equals("N/A") && deployMode == DeployMode.DEPLOY) {
            // Clusterware details for the target are read from the named target CDB in the target
            // home, using the target version.
            DBValidable targetCDBV = new TargetCDBValidator(targetCdb, targetHome, gear, logger);
            targetClusterInfo = new RACDetails(logger, targetHome, targetVersion, targetCDBV).buildPojo();
        } else {
            // A one-node standalone description built from the SID and the upgrade node, with
            // "N/A" for the RAC TNS entry and unique name.
            targetClusterInfo = new RACPojo.RACPojoBuilder().nodes(Collections.singletonList(new Instance(oracleSid, upgradeNode, "null")))
                    .dbType(DBType.STANDALONE)
                    .isClusterwareResource(false)
                    .tnsRAC("N/A")
                    .oracleUnqName("N/A")
                    .build();
        }
        logger.debug("finding trace directory path [" + prefix + "]");

        // A null trace directory stops the entry with UCM_56; the path is stored in the builder.
        traceDir = sourceDBValidator.findTraceDir();
        if (traceDir == null) {
            logger.error(lang.entxt("UCM_56", prefix));
            errors.add(lang.txt("UCM_56", prefix));
            return;
        }

        // manage_network_files is validated into an enum value; a null result means the raw value
        // was not accepted.
        NetworkFileOption networkFileOption = ucv.validateNetworkFileOption(ConfigParameters.manageNetworkFiles.getValue(prefix));
        if (networkFileOption == null) {
            logger.error(lang.entxt("UCM_57", prefix));
            errors.add(lang.txt("UCM_57", prefix));
            return;
        }

        final String rawSkipTdeKeyImport = ConfigParameters.skipTdeKeyImport.getValue(prefix);
        // Normalized like the other yes/no flags and stored without further checks.
        final String skipTdeKeyImport = ucv.validateYesNoValue(ConfigParameters.skipTdeKeyImport.getLocalKey(prefix), rawSkipTdeKeyImport);

        logger.debug("validating combination parameters [" + prefix + "]");

        // Raising compatible while keeping the guaranteed restore point is rejected; for example
        // raise_compatible=yes with drop_grp_after_upgrade=no fails with UCM_64, showing both
        // values upper-cased in the stored message.
        if (raiseCompatible.equalsIgnoreCase("YES") && dropGRPAfterUpgrade.equalsIgnoreCase("NO")) {
            logger.error(lang.entxt("UCM_64", prefix, ConfigParameters.dropGRPAfterUpgrade.getName(), ConfigParameters.dropGRPAfterUpgrade.getValue(prefix), ConfigParameters.raiseCompatible.getName(), ConfigParameters.raiseCompatible.getValue(prefix)));
            errors.add(lang.entxt("UCM_64", prefix, ConfigParameters.dropGRPAfterUpgrade.getName(), ConfigParameters.dropGRPAfterUpgrade.getValue(prefix).toUpperCase(), ConfigParameters.raiseCompatible.getName(), ConfigParameters.raiseCompatible.getValue(prefix).toUpperCase()));
            return;
        }

        String dropWinSrcSvc = "N/A";
        final String rawDropWinSrcSvc = ConfigParameters.dropWindowsSourceService.getValue(prefix);
        final String DropWinSrcName = ConfigParameters.dropWindowsSourceService.getName();

        // The comparison is case-sensitive on "YES"; on other platforms that value throws, while
        // on Windows the flag is validated only when set and otherwise stays "N/A".
        if (!Constants.IS_WINDOWS && rawDropWinSrcSvc.equals("YES")) {
            logger.errorBoth(lang.txt("UCM_63", DropWinSrcName));
            throw new ConfigurationError(lang.txt("UCM_63", DropWinSrcName));
        }
        if (Constants.IS_WINDOWS && !rawDropWinSrcSvc.equals("N/A")) {
            dropWinSrcSvc = ucv.validateYesNoValue(DropWinSrcName, rawDropWinSrcSvc);
        }

        final boolean sourceBasedConfigShared, targetBaseConfigShared;

        try {
            // Checks, across the source cluster nodes, whether the source base config directory is
            // on a shared file system; an IOException becomes a ConfigurationError carrying the
            // same message.
            sourceBasedConfigShared = ClusterwareUtils.checkSharedFs(sourceDBRacInfo.getNodes(),
                    oracleSid, sourceOracleBaseConfig, logger);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new ConfigurationError(e.getMessage());
        }

        try {
            // Outside DEPLOY mode the target base config may be "N/A", in which case it is treated
            // as not shared without checking; in DEPLOY mode "N/A" was already rejected.
            if (targetOracleBaseConfig.equals("N/A")) {
                targetBaseConfigShared = false;
            } else {
                targetBaseConfigShared = ClusterwareUtils.checkSharedFs(sourceDBRacInfo.getNodes(),
                        oracleSid, targetOracleBaseConfig, logger);
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new ConfigurationError(e.getMessage());
        }

        logger.debug("finding database compatible [" + prefix + "]");

        // CPU details are the last lookup; a null result stops the entry with UCM_65 before
        // anything is written to the builder.
        final DbCpu cpuInfo = sourceDBValidator.findCpuInfo();
        if (cpuInfo == null) {
            logger.error(lang.entxt("UCM_65", prefix));
            errors.add(lang.txt("UCM_65", prefix));
            return;
        }

        logger.debug("creating UpgradeConfig object for [" + prefix + "]");

        // Reached only when every check passed, this single chain writes all resolved values; the
        // pfile parameters are passed both as local values for this entry and as the global values
        // from ConfigParameters.
        builder.pdbOptions(pdbOptions)
                .sourceBasedConfigShared(sourceBasedConfigShared)
                .targetBaseConfigShared(targetBaseConfigShared)
                .includeCDBRoot(includeCDBRoot)
                .workOption(option)
                .patches(patches)
                .dbName(dbName)
                .compatible(compatible)
                .cpuCount(cpuInfo)
                .traceDir(traceDir)
                .startTime(startTime)
                .targetHome(targetHome)
                .sourceBase(sourceBase)
                .targetBase(targetBase)
                .logDir(logsDirectory)
                .upgradeNode(upgradeNode)
                .sourceTnsAdminDir(tnsAdmin)
                .targetTnsAdminDir(targetTnsAdminDir)
                .sourceLdapAdminDir(ldapAdmin)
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
                .runTimeZoneUpg(runTimeZoneUpg)
                .targetVersion(targetVersion)
                .instanceName(instanceName)
                .afterAction(afterAction)
                .beforeAction(beforeAction)
                .revertAfterAction(revertAfterAction)
                .revertBeforeAction(revertBeforeAction)
                .customEnv(customEnv)
                .isRemoveUnderscoreParameters(removeUnderParam)
                .isRestoration(restoration)
                .isRaiseCompatible(raiseCompatible)
                .dbEdition(dbEdition)
                .isDropGRPAfterUpgrade(dropGRPAfterUpgrade)
                .targetCdb(targetCdb)
                .isTargetOHReadOnly(isTargetOracleHomeReadOnly)
                .targetOHReadOnly(targetOracleHomeReadOnly)
                .isSourceOHReadOnly(isSourceOracleHomeReadOnly)
                .sourceOHReadOnly(sourceOracleHomeReadOnly)
                .targetOracleBaseConfig(targetOracleBaseConfig)
                .sourceOracleBaseConfig(sourceOracleBaseConfig)
                .enableLocalUndo(enableLocalUndo)
                .setClassicPreupgrade(gear.getPreupgrade() != null)
                .catctlOptions(catctlOptionsMap)
                .racPojo(sourceDBRacInfo)
                .targetClusterInfo(targetClusterInfo)
                .isDeferStandbyLogShipping(deferStandbyLogShipping)
                .setNetworkFileOption(networkFileOption)
                .skipTdeKeyImport(skipTdeKeyImport)
                .dropWinSrcSvc(dropWinSrcSvc)
                .targetOnDG(targetOnDG);
    }

    @Override
    public boolean isValid() {
        // True only while no message has been recorded, whether by craft itself or by a PDB
        // processor sharing the list.
        return errors.size() == 0;
    }

    @Override
    public List<String> errors() {
        // Returns the live list instead of a copy, so callers see messages added by later craft
        // calls.
        return errors;
    }

    /**
     * Maps the work option to its processor: unplugPlug and the three non-CDB or same-version PDB
     * options receive the shared errors list, unplugRelocate gets only the PDB list, and any other
     * option falls back to StandardProcessor with no inputs.
     */
    private PDBConfigurable createConfigurable(final String dbEntryName, final List<Container> pdbs,
            final UpgLogger logger, final UpgradeConfigValidator ucv, final String oracleSid,
            final String dbName, final WorkOption option, final SettingsGear gear) {
        final PDBConfigurable result;
        switch (option) {
            case unplugPlug:
                result = new UnplugPlugger(dbEntryName, pdbs, logger, ucv, this.errors);
                break;
            case sameverpdb:
            case noncdb2pdb:
            case noncdb20:
                result = new Non2PDB(dbEntryName, pdbs, logger, ucv, oracleSid, dbName, errors, gear);
                break;
            case unplugRelocate:
                result = new UnplugRelocate(pdbs);
                break;
            default:
                result = new StandardProcessor();
        }
        return result;
    }
}
