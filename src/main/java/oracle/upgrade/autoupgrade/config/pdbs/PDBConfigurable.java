package oracle.upgrade.autoupgrade.config.pdbs;

import java.util.Map;

import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.PDBOptions;

/**
 * Generates the pdb options based on configuration.
 */
public interface PDBConfigurable
{
    Map<Container, PDBOptions> execute();
}
