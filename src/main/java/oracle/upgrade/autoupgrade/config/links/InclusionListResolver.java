/*
 * For each database entry in the gear's builder map, resolves the home, SID, admin directories,
 * version, CDB status and container list, and writes them into that entry's UpgradeConfigBuilder.
 * The deploy mode decides whether the target or the source home and admin keys are read. Each
 * check throws ConfigurationError on its first failure, which ends the whole chain. A
 * SourceDBValidator built for each entry queries the database for availability, version and CDB
 * status, and expands the pdbs or exclusion_list setting into containers. It is then stored on the
 * gear under the entry prefix. The work runs only on the first execution; later executions forward
 * the gear unchanged.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.SourceDBValidator;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

public class InclusionListResolver extends CLILink {
    private final Language lang = Language.getInstance();
    private UpgLogger logger = null;

    @Override
    public void process(SettingsGear gear) {
        logger = gear.getLogger();

        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }

        logger.debug(this.getClass().getName());


        DeployMode deployMode = gear.getDeployMode();
        Map<String, UpgradeConfigBuilder> map = gear.getBuilderMap();
        UpgradeConfigValidator ucv = new UpgradeConfigValidator(logger, deployMode);
        FileParser parser = gear.getConfigFileParser();

        // Each key is the entry prefix used to build that entry's local parameter keys.
        for (Map.Entry<String, UpgradeConfigBuilder> e : map.entrySet()) {
            String prefix = e.getKey();
            UpgradeConfigBuilder builder = e.getValue();
            String sidKey = ConfigParameters.sid.getLocalKey(prefix);
            String oracleHomeKey;


            String oracleHomeParam;
            String tnsAdminKey;
            String ldapAdminKey;
            boolean isUpgrade;
            // In upgrade or postfixups mode the target keys are read and the results go into the
            // builder's target fields. In any other mode the source keys and source fields are
            // used instead.
            if (deployMode.isUpgradeOrPostFixups()) {
                isUpgrade = true;
                oracleHomeParam = ConfigParameters.targetHome.getName();
                oracleHomeKey = ConfigParameters.targetHome.getLocalKey(prefix);
                tnsAdminKey = ConfigParameters.targetTnsAdminDir.getLocalKey(prefix);
                ldapAdminKey = ConfigParameters.targetLdapAdminDir.getLocalKey(prefix);
            } else {
                isUpgrade = false;
                oracleHomeParam = ConfigParameters.sourceHome.getName();
                oracleHomeKey = ConfigParameters.sourceHome.getLocalKey(prefix);
                tnsAdminKey = ConfigParameters.sourceTnsAdminDir.getLocalKey(prefix);
                ldapAdminKey = ConfigParameters.sourceLdapAdminDir.getLocalKey(prefix);
            }

            // Validating sid and ora_home were defined
            String oracleSid = parser.getPropertyValue(sidKey);
            String oracleHome = parser.getPropertyValue(oracleHomeKey);
            // "N/A" marks an optional setting that is absent. Later checks compare against it, and
            // validateAdminDir skips values equal to it.
            String tnsAdmin = parser.getOrDefault(tnsAdminKey, "N/A");
            String ldapAdmin = parser.getOrDefault(ldapAdminKey, "N/A");

            // The SID and home are mandatory; a null value means the key was not found in the
            // configuration file.
            explodeIfNull(oracleSid, sidKey);
            explodeIfNull(oracleHome, oracleHomeKey);

            validateOracleHomeDirectory(oracleHome, oracleHomeParam, prefix);

            validateOracleHomeSid(ucv, oracleHome, oracleSid, prefix, isUpgrade);

            // Validating defined tns & ldap admin exist
            validateAdminDir(
                    parser.getOrDefault(ConfigParameters.sourceTnsAdminDir.getLocalKey(prefix), "N/A"),
                    ConfigParameters.sourceTnsAdminDir.getName(), prefix, false);
            validateAdminDir(
                    parser.getOrDefault(ConfigParameters.sourceLdapAdminDir.getLocalKey(prefix), "N/A"),
                    ConfigParameters.sourceLdapAdminDir.getName(), prefix, false);

            // Source admin directories are always checked and never created. Target admin
            // directories are checked only in DEPLOY mode, and a missing absolute path is created
            // before the check.
            if (deployMode == DeployMode.DEPLOY) {
                validateAdminDir(
                        parser.getOrDefault(ConfigParameters.targetTnsAdminDir.getLocalKey(prefix), "N/A"),
                        ConfigParameters.targetTnsAdminDir.getName(), prefix, true);
                validateAdminDir(
                        parser.getOrDefault(ConfigParameters.targetLdapAdminDir.getLocalKey(prefix), "N/A"),
                        ConfigParameters.targetLdapAdminDir.getName(), prefix, true);
            }

            // The admin directories passed here are those of the side chosen above, so in upgrade
            // mode the validator uses the target values.
            SourceDBValidator dbValidator = new SourceDBValidator(oracleHome, oracleSid, tnsAdmin, ldapAdmin,
                    gear, deployMode, logger, false);
            validateDBAvailability(dbValidator, oracleSid, prefix);

            String dbVersion = dbValidator.findDBVersion();

            boolean isCDB = findCDBValue(dbValidator, prefix, dbVersion);

            List<Container> pdbs = new ArrayList<>();
            // The seed PDB is left out of the container list when a preupgrade object is set or
            // the entry has at least one cloned database.
            boolean excludePDBSeed = (gear.getPreupgrade() != null) || (builder.getClonedDBs().size() > 0);
            if (isCDB) {
                pdbs.addAll(generateInclusionList(prefix, parser, dbValidator, dbVersion, excludePDBSeed));
            } else {
                // A non-CDB may not name containers; setting either pdbs or exclusion_list for it
                // is a configuration error.
                boolean pdbsDefined = !parser.getOrDefault(ConfigParameters.pdbs.getLocalKey(prefix), "N/A").equals("N/A");
                boolean excPdbsDefined = !parser.getOrDefault(ConfigParameters.exclusion_list.getLocalKey(prefix), "N/A").equals("N/A");
                if (pdbsDefined || excPdbsDefined) {
                    throw new ConfigurationError(lang.entxt("UCM_55", prefix, oracleSid));
                }
            }


            // In POSTFIXUPS the recorded version is the pre-upgrade version. For a non-CDB it
            // comes from the database itself. For a CDB the container queried depends on the
            // settings. A pdbs list that mentions CDB$ROOT, or a seed that is not excluded, uses
            // the root; otherwise the first resolved container is used. An exclusion list that
            // mentions CDB$ROOT uses the first container, any other exclusion list uses the root,
            // and having neither setting also uses the root.
            if (deployMode == DeployMode.POSTFIXUPS) {
                String pdbList;
                String pdbExc;
                if (!isCDB) {
                    dbVersion = dbValidator.findDBVersionBeforeUpgrade(null, false);
                } else {
                    pdbList = parser.getOrDefault(ConfigParameters.pdbs.getLocalKey(prefix), "N/A");
                    pdbExc = parser.getOrDefault(ConfigParameters.exclusion_list.getLocalKey(prefix), "N/A");
                    if (!pdbList.equals("N/A")) {
                        if (pdbList.toUpperCase().contains("CDB$ROOT") || !excludePDBSeed) {
                            dbVersion =dbValidator.findDBVersionBeforeUpgrade("CDB$ROOT", true);
                        } else if (pdbs.size()>0){
                            dbVersion = dbValidator.findDBVersionBeforeUpgrade(pdbs.get(0).getName(), true);
                        }
                    }  else if (!pdbExc.equals("N/A")) {
                        if (pdbExc.toUpperCase().contains("CDB$ROOT")) {
                            if (pdbs.size()>0)  dbVersion = dbValidator.findDBVersionBeforeUpgrade(pdbs.get(0).getName(), true);
                        } else {
                            dbVersion = dbValidator.findDBVersionBeforeUpgrade("CDB$ROOT", true);
                        }
                    } else {
                        dbVersion = dbValidator.findDBVersionBeforeUpgrade("CDB$ROOT", true);
                    }
                    // Every container's pre-upgrade version, shortened the same way, must equal
                    // this shortened version.
                    String shortVersion = Utilities.convert_version_to_n_dots(dbVersion, 0);
                    validatePDBSVersion(dbValidator, shortVersion, pdbs);
                }
            }


            // The builder fields are set only after every check above has passed for this entry.
            builder.dbVersion(dbVersion);
            builder.sid(oracleSid);
            builder.isCDB(isCDB);
            builder.pdbs(pdbs);

            if (isUpgrade) {
                builder.targetHome(oracleHome);
                builder.targetTnsAdminDir(tnsAdmin);
                builder.targetLdapAdminDir(ldapAdmin);
            } else {
                builder.sourceHome(oracleHome);
                builder.sourceTnsAdminDir(tnsAdmin);
                builder.sourceLdapAdminDir(ldapAdmin);
            }

            // Stored under the prefix so later links can reuse the same validator for this
            // database.
            gear.addValidatorToMap(prefix, dbValidator);
        }

        nextLink(gear);
    }

    /**
     * Compares each container in turn and throws on the first mismatch; an empty list passes. The
     * comparison ignores case.
     */
    private void validatePDBSVersion(SourceDBValidator dbValidator, String version, List<Container> pdbs) {
        for (int i = 0; i <pdbs.size(); i++) {
            String pdb=pdbs.get(i).getName();
            if (!Utilities.convert_version_to_n_dots(dbValidator.findDBVersionBeforeUpgrade(pdb, true), 0)
                    .equalsIgnoreCase(version))  {
                throw new ConfigurationError(lang.txt("UCM_60"));
            }
        }
    }

    private void validateDBAvailability(SourceDBValidator dbValidator, String oracleSid, String prefix) {
        logger.debug("validating database is available [" + prefix + "]");

        if (!dbValidator.getDBUp())
            throw new ConfigurationError(lang.txt("UCM_30", oracleSid, prefix));
    }

    /**
     * Setting both pdbs and exclusion_list is rejected. An exclusion list alone is expanded with
     * the exclusion_list parameter. Otherwise the pdbs value is used, which is the "N/A" marker
     * when neither is set. A null result from the validator is treated as a failure to resolve the
     * containers.
     */
    private List<Container> generateInclusionList(String prefix, FileParser parser, SourceDBValidator dbValidator, String dbVersion, boolean excludePdbSeed) {
        List<Container> whitelistedContainers;
        String pdbList = parser.getOrDefault(ConfigParameters.pdbs.getLocalKey(prefix), "N/A");
        String pdbExc = parser.getOrDefault(ConfigParameters.exclusion_list.getLocalKey(prefix), "N/A");

        if (!pdbList.equals("N/A") && !pdbExc.equals("N/A")) {
            throw new ConfigurationError(lang.txt("UCM_45", prefix));
        } else if (pdbExc.equals("N/A")) {
            whitelistedContainers = dbValidator.generateInclusionList(pdbList, dbVersion, ConfigParameters.pdbs, excludePdbSeed);
        } else {
            whitelistedContainers = dbValidator.generateInclusionList(pdbExc, dbVersion, ConfigParameters.exclusion_list, excludePdbSeed);
        }

        if (whitelistedContainers == null) {
            throw new ConfigurationError(lang.txt("UCM_18", "pdbs", prefix));
        }

        return whitelistedContainers;
    }


    private void validateOracleHomeSid(UpgradeConfigValidator ucv, String oracleHome, String oracleSid, String prefix, boolean isUpgrade) {
        logger.debug("validating ORACLE_HOME & ORACLE_SID [" + prefix + "]");

        if (!ucv.validateOHSid(oracleHome, oracleSid, isUpgrade))
            throw new ConfigurationError(lang.txt("UCM_19", prefix));
    }

    private void validateOracleHomeDirectory(String oracleHome, String oracleHomeParam, String prefix) {
        logger.debug("validating ORACLE_HOME directory [" + prefix + "]");

        if (!Utilities.validateDirectory(oracleHome, oracleHomeParam, logger))
            throw new ConfigurationError(lang.txt("UCM_27", oracleHomeParam, prefix));
    }

    private void validateAdminDir(String admin, String adminParam, String prefix, boolean attemptCreation) {
        logger.debug("validating adminParam directory [" + prefix + "]");

        // Absent optional directories are not checked at all.
        if (admin.equals("N/A")) return;

        if (attemptCreation) {
            Path adminPath = Paths.get(admin);
            // Only absolute paths that do not yet exist are created, together with any missing
            // parents. Relative paths go straight to the directory check.
            if (adminPath.isAbsolute() && !Files.exists(adminPath)) {
                try {
                    logger.info(lang.entxt("MKDIR", adminPath));
                    Files.createDirectories(adminPath);
                } catch (IOException e) {
                    throw new ConfigurationError(lang.txt("MKDIR_FAILED", adminPath));
                }
            }
        }

        if (!Utilities.validateDirectory(admin, adminParam, logger))
            throw new ConfigurationError(lang.txt("UCM_27", adminParam, prefix));
    }

    /**
     * Logs and throws when a mandatory local key had no value; a non-null value returns at once.
     */
    private void explodeIfNull(String propertyValue, String fullKey) {
        if (propertyValue != null) return;
        logger.error(lang.entxt("UCF_LOCAL_PARAM_NO_VAL", fullKey), lang.txt("UCF_LOCAL_PARAM_NO_VAL", fullKey));
        throw new ConfigurationError(lang.txt("UCF_LOCAL_PARAM_NO_VAL", fullKey));
    }

    private boolean findCDBValue(SourceDBValidator dbValidator, String prefix, String dbVersion) {
        logger.debug("finding database cdb value [" + prefix + "]");
        String isCDBStr = dbValidator.findCDBValue(dbVersion);

        if (isCDBStr == null)
            throw new ConfigurationError(lang.txt("UCM_24", prefix));

        // Only the exact string "YES" means a CDB; any other non-null value is treated as a
        // non-CDB, and null has already thrown.
        return isCDBStr.equals("YES");
    }
}
