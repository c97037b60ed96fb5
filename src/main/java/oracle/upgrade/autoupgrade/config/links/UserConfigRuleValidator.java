/*
 * Checks rules across all built UpgradeConfigs on the first execution. A CDB entry may not list
 * the same container twice. No two entries may send PDBs with the same target name into the same
 * target CDB. No normally upgraded SID may also be another entry's target CDB, and no entry may
 * target its own SID. The checks run in that order, and the first violation logs and throws
 * ConfigurationError. The config list is read from the gear once and shared by all check methods
 * through a field.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class UserConfigRuleValidator extends CLILink {

    private UpgLogger logger;
    private final Language lang = Language.getInstance();
    /**
     * Set in process before any check runs; every check method reads it.
     */
    private List<UpgradeConfig> ucList;

    @Override
    public void process(SettingsGear gear) {
        logger = gear.getLogger();

        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIPPING_LINK", getClass().getName()));
            nextLink(gear);
            return;
        }

        logger.debug(this.getClass().getName());

        ucList = gear.getUpgradeConfigs();

        containersNotDuplicateWithExclusionList();
        uniqueTargetPdbNamesPerTargetCDB();
        verifyNoCdbTargetsAreBeingUpgraded();
        verifyNoReplug();

        nextLink(gear);
    }

    /**
     * Only CDB entries are checked. The key joins SID and container name in one set that spans all
     * entries, so a container repeated under the same SID throws UCRV_M1, whether the repeat is
     * within one entry or across two.
     */
    private void containersNotDuplicateWithExclusionList() {
        Set<String> set = new HashSet<>();
        String key;

        for (UpgradeConfig uc : ucList) {
            if (!uc.isCdb()) {
                continue;
            }

            for (Container container : uc.getPdbList()) {
                key = uc.getSID() + container.getName();

                if (set.contains(key)) {
                    logger.error(lang.entxt("UCRV_M1", container.getName(), uc.getSID()));
                    throw new ConfigurationError(lang.txt("UCRV_M1", container.getName(), uc.getSID()));
                }

                set.add(key);
            }
        }
    }

    /**
     * Only entries whose work option is not normal are checked. Each PDB option's target name is
     * paired with the entry's target CDB in one set shared across all entries.
     */
    private void uniqueTargetPdbNamesPerTargetCDB() {
        Set<String> set = new HashSet<>();

        for (UpgradeConfig uc : ucList) {
            if (uc.getWorkOption() == WorkOption.normal) {
                continue;
            }

            for (PDBOptions pdbOptions : uc.getPdbOptionMap().values()) {
                processEntry(set, uc.getTargetCdb(), pdbOptions.getTargetName(), uc.getSID());
            }
        }
    }

    /**
     * The key is the target CDB followed directly by the PDB name. For example, CDB2 with PDB1 in
     * two entries gives CDB2PDB1 twice, and the second throws UCRV_M2 naming the SID where it was
     * found.
     */
    private void processEntry(final Set<String> set, final String targetCDB, String targetPDBName, String oracleSID) {
        final String keyPdb = targetCDB + targetPDBName;

        if (set.contains(keyPdb)) {
            logger.error(lang.entxt("UCRV_M2", targetPDBName, targetCDB, oracleSID));
            throw new ConfigurationError(lang.txt("UCRV_M2", targetPDBName, targetCDB, oracleSID));
        }
        set.add(keyPdb);
    }

    /**
     * Collects the target CDBs of entries that are not normal, then the SIDs of normal entries
     * that appear among them. Every match is reported together in one error.
     */
    private void verifyNoCdbTargetsAreBeingUpgraded() {
        List<String> targetCdbs = ucList.stream()
                .filter(uc -> uc.getWorkOption() != WorkOption.normal)
                .map(UpgradeConfig::getTargetCdb)
                .collect(Collectors.toList());

        List<String> targetCdbsBeingUpgraded = ucList.stream()
                .filter(uc -> uc.getWorkOption() == WorkOption.normal)
                .map(UpgradeConfig::getSID)
                .filter(targetCdbs::contains)
                .collect(Collectors.toList());

        if (targetCdbsBeingUpgraded.size() > 0) {
            logger.error(lang.entxt("UCRV_M3", targetCdbsBeingUpgraded.toString()),
                    lang.txt("UCRV_M3", targetCdbsBeingUpgraded.toString()));

            throw new ConfigurationError(lang.txt("UCRV_M3", targetCdbsBeingUpgraded.toString()));
        }
    }

    /**
     * Finds entries that are not normal and whose SID equals their target CDB. Only the first such
     * SID is named in the error, even when several match.
     */
    private void verifyNoReplug() {
        List<String> plugBackInList = ucList.stream()
                .filter(uc -> uc.getWorkOption() != WorkOption.normal)
                .filter(uc -> uc.getSID().equals(uc.getTargetCdb()))
                .map(UpgradeConfig::getSID)
                .collect(Collectors.toList());

        if (plugBackInList.size() > 0) {
            String sid = plugBackInList.get(0);
            logger.error(lang.entxt("UCRV_M4", sid), lang.txt("UCRV_M4", sid));
            throw new ConfigurationError(lang.txt("UCRV_M4", sid));
        }
    }
}
