/*
 * Builds the PDB options for turning one non-CDB into a PDB, as a map with at most one entry.
 * execute reads the target PDB name and copy option under keys made from the prefix and the SID,
 * and validates the name before the option. It stops at the first failure it checks, logs it, and
 * appends a localized message to the caller's errors list. If both checks pass, it reads the
 * database ids to build the container, adds that container to the caller's pdbs list and maps it
 * to the options. Each checked failure returns an empty map.
 */
package oracle.upgrade.autoupgrade.config.pdbs;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.SourceDBValidator;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PDBOptionsBuilder;
import oracle.upgrade.commons.pojos.PdbConversionOption;

/**
 * Configures Non CDB => PDB upgrade. PDBOptions should also carry information
 * about pdb name and create a list of PDB options
 */
public class Non2PDB implements PDBConfigurable
{
    private final String oracleSid;
    private final String dbName;
    private final Language lang = Language.getInstance();
    private final String prefix;
    private final List<Container> pdbs;
    private final UpgLogger logger;
    private final UpgradeConfigValidator ucv;
    private final SourceDBValidator dbValidator;
    /**
     * Owned by the caller and shared with it: messages are only appended here, never cleared.
     */
    private final List<String> errors;

    public Non2PDB(String prefix, List<Container> pdbs, UpgLogger logger,
                   UpgradeConfigValidator ucv, String oracleSid,
                   String dbName, List<String> errors,
                   SettingsGear gear)
    {
        this.oracleSid = oracleSid;
        this.dbName = dbName;
        this.prefix = prefix;
        this.pdbs = pdbs;
        this.logger = logger;
        this.ucv = ucv;
        // The validator is chosen by prefix here and used later only to read the database ids.
        this.dbValidator = gear.getValidator(prefix);
        this.errors = errors;
    }

    /**
     * Gather all pdb options
     *
     * @return a map of pdb options or empty map if errors in pdb options occurred
     */
    @Override
    public Map<Container, PDBOptions> execute()
    {
        Map<Container, PDBOptions> pdbOptions = new HashMap<>();
        String pdbKey = prefix + "." + ConfigParameters.targetPdbName.getName(oracleSid).toLowerCase();
        String copyKey = prefix + "." + ConfigParameters.targetPdbCopyOption.getName(oracleSid).toLowerCase();
        String rawTargetPdbName = ConfigParameters.targetPdbName.getValue(pdbKey);
        // The value "N/A" means no target name was configured, so the source database name is used
        // instead.
        String targetPdbName = getTargetPdbName(rawTargetPdbName);
        logger.debug("validating target_pdb_name [" + prefix + "]");
        if (!ucv.validateTargetPdbName(targetPdbName))
        {
            // The log line gets the raw configured value, which may be "N/A", while the errors
            // list gets the resolved name.
            logger.error(lang.entxt("UCM_38", ConfigParameters.targetPdbName.getName(), rawTargetPdbName, prefix));
            errors.add(lang.txt("UCM_38", ConfigParameters.targetPdbName.getName(), targetPdbName, prefix));
            // we better exit, we have wrong input
            return pdbOptions;
        }
        String rawTargetPdbCopyOption = ConfigParameters.targetPdbCopyOption.getValue(copyKey);
        PdbConversionOption targetPdbCopyOption;
        // "N/A" means the copy option was not configured, so a no-copy instance is built; any
        // other text is parsed as a copy option.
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
            logger.error(lang.entxt("UCM_38", ConfigParameters.targetPdbCopyOption.getName(), rawTargetPdbCopyOption, prefix));
            errors.add(lang.txt("UCM_38", ConfigParameters.targetPdbCopyOption.getName(), rawTargetPdbCopyOption, prefix));
            // we better exit, we have wrong input options
            return pdbOptions;
        }
        // A null container means the SQLException has already been logged and recorded, so nothing
        // more is reported here.
        Container container = getNonCdbContainer(dbValidator, oracleSid);
        if (container == null)
        {
            return pdbOptions;
        }
        // The caller's list is changed only after both checks and the id lookup have passed.
        pdbs.add(container);
        pdbOptions.put(container,
                PDBOptionsBuilder.newBuilder()
                        .targetName(targetPdbName)
                        .pdbConversionOption(targetPdbCopyOption)
                        .build());
        return pdbOptions;
    }

    /**
     * If the non CDB does not carry a target PDB name,
     * we infer it from the source DB name.
     *
     * @param rawTargetPdbName raw target PDB name
     * @return given PDB name if not N/A, db name otherwise
     */
    private String getTargetPdbName(String rawTargetPdbName)
    {
        if (rawTargetPdbName.equals("N/A"))
        {
            return dbName;
        }
        else
        {
            return rawTargetPdbName;
        }
    }

    private Container getNonCdbContainer(SourceDBValidator dbValidator, String oracleSid)
    {
        try
        {
            String[] ids = dbValidator.getDatabaseIds();
            // getDatabaseIds must return at least two elements, or an
            // ArrayIndexOutOfBoundsException escapes. The SID is upper-cased first, so "orcl"
            // becomes "ORCL".
            return Container.newNonCDBInstance(oracleSid.toUpperCase(), ids[0], ids[1]);
        }
        catch (SQLException e)
        {
            logger.error(lang.entxt("UCM_66", oracleSid));
            errors.add(lang.txt("UCM_66", oracleSid));
            return null;
        }
    }
}
