package oracle.upgrade.autoupgrade.config.pdbs;

import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.PDBOptions;

/**
 * Does nothing, just a placeholder that yields no pdb options.
 */
public class StandardProcessor implements PDBConfigurable
{
    public StandardProcessor()
    {

    }

    /**
     * Returns an empty map.
     *
     * @return empty map
     */
    @Override
    public Map<Container, PDBOptions> execute()
    {
        return new HashMap<>();
    }
}
