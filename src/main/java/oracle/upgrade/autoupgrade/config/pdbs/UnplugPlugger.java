package oracle.upgrade.autoupgrade.config.pdbs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PDBOptionsBuilder;
import oracle.upgrade.commons.pojos.PdbConversionOption;

/**
 * Configures Unplug/Plug option for the incoming PDBs.
 */
public class UnplugPlugger implements PDBConfigurable
{
    private final Language lang = Language.getInstance();
    private final String prefix;
    private final List<Container> pdbs;
    private final UpgLogger logger;
    private final UpgradeConfigValidator ucv;
    private final List<String> errors;

    public UnplugPlugger(String prefix, List<Container> pdbs,
                         UpgLogger logger, UpgradeConfigValidator ucv,
                         List<String> errors)
    {
        this.prefix = prefix;
        this.pdbs = pdbs;
        this.logger = logger;
        this.ucv = ucv;
        this.errors = errors;
    }

    /**
     * Execute and gather the pdb options for all incoming PDBs.
     * In case something is wrong with the config options, we just move to the next
     * pdb and log the actual error.
     *
     * @return map of pdb containers to pdb options, internally using linked hash map
     * to keep the order of the pdbs.
     */
    @Override
    public Map<Container, PDBOptions> execute()
    {
        Map<Container, PDBOptions> pdbOptions = new LinkedHashMap<>();
        for (Container container : pdbs)
        {
            // skip PDB$SEED
            if (container.getName().equals("PDB$SEED"))
            {
                continue;
            }
            String pdbKey = prefix + "." + ConfigParameters.targetPdbName.getName(container.getName()).toLowerCase();
            String copyKey = prefix + "." + ConfigParameters.targetPdbCopyOption.getName(container.getName()).toLowerCase();
            String rawTargetPdbName = ConfigParameters.targetPdbName.getValue(pdbKey);
            String rawTargetPdbCopyOption = ConfigParameters.targetPdbCopyOption.getValue(copyKey);

            String targetPdbName = getTargetPdbName(rawTargetPdbName, container.getName());
            logger.debug("validating target_pdb_name [" + prefix + "]");
            if (!ucv.validateTargetPdbName(targetPdbName))
            {
                logger.error(lang.entxt("UCM_38", ConfigParameters.targetPdbName.getName(), rawTargetPdbName, prefix));
                errors.add(lang.txt("UCM_38", ConfigParameters.targetPdbName.getName(), targetPdbName, prefix));
                // let us validate the rest
                continue;
            }
            PdbConversionOption targetPdbCopyOption;
            if (rawTargetPdbCopyOption.equals("N/A"))
            {
                targetPdbCopyOption = PdbConversionOption.createNoCopyInstanceForEmptyConfigFile();
            }
            else
            {
                targetPdbCopyOption = PdbConversionOption.createCopyInstanceForConfigFile(rawTargetPdbCopyOption);
            }
            logger.debug("validating target_pdb_copy_option");
            if (!targetPdbCopyOption.validate(logger, true))
            {
                logger.error(lang.entxt("UCM_38",
                        ConfigParameters.targetPdbCopyOption.getName(), rawTargetPdbCopyOption, prefix));
                errors.add(lang.txt("UCM_38",
                        ConfigParameters.targetPdbCopyOption.getName(), rawTargetPdbCopyOption, prefix));
                // let us validate the rest
                continue;
            }
            pdbOptions.put(container,
                    PDBOptionsBuilder.newBuilder()
                            .targetName(targetPdbName)
                            .pdbConversionOption(targetPdbCopyOption)
                            .build());
        }
        return pdbOptions;
    }

    /**
     * In case the target pdb name is not given, we reuse the
     * source pdb name.
     *
     * @param rawTargetPdbName the raw target pdb name
     * @param defaultName      this is the source pdb name
     * @return given target pdb name or in case its not given, reuse source pdb name
     */
    private String getTargetPdbName(String rawTargetPdbName, String defaultName)
    {
        if (rawTargetPdbName.equals("N/A"))
        {
            return defaultName;
        }
        else
        {
            return rawTargetPdbName;
        }
    }
}
