/*
 * Maps each container in the given list to options that keep its own name as the target and use
 * the no-copy conversion option. No configuration is read and nothing is validated.
 */
package oracle.upgrade.autoupgrade.config.pdbs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PDBOptionsBuilder;
import oracle.upgrade.commons.pojos.PdbConversionOption;

/**
 * Configures the relocate option: every pdb keeps its name and is not copied.
 */
public class UnplugRelocate implements PDBConfigurable
{
    private final List<Container> pdbs;
    public UnplugRelocate(List<Container> pdbs)
    {
        this.pdbs = pdbs;
    }
    @Override
    public Map<Container, PDBOptions> execute()
    {
        // A LinkedHashMap keeps the entries in the same order as the pdbs list.
        Map<Container, PDBOptions> pdbOptions = new LinkedHashMap<>();
        for (Container container : pdbs)
        {
            String targetPdbName = container.getName();
            // The no-copy option is used for every container.
            PdbConversionOption targetPdbCopyOption = PdbConversionOption.createNoCopyInstanceForEmptyConfigFile();
            pdbOptions.put(container,
                    PDBOptionsBuilder.newBuilder()
                            .targetName(targetPdbName)
                            .pdbConversionOption(targetPdbCopyOption)
                            .build());
        }
        return pdbOptions;
    }
}
