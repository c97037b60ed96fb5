/*
 * Opens the target PDB in upgrade mode as a drain step. executeStep simply calls action, which
 * runs the ALTER statement in the container named by the target PDB name and, on SQLException,
 * logs the error and rethrows it as UPG3000.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;

/**
 * Open the PDB in upgrade mode in preparation for the upgrade.
 */
public class ConfigureNewPDBForUpgrade extends AbstractNonCDBToPDB implements DrainStep
{
    /**
     * The target PDB name, read once in the constructor and used both for logging and as the
     * container in which the statement runs.
     */
    private final String conName;

    /**
     * Constructor for ConfigureNewPDBForUpgrade.
     * @param properties  NonCDBToPDBProperties.
     */
    public ConfigureNewPDBForUpgrade(NonCDBToPDBProperties properties)
    {
        super(properties);
        conName = properties.getTargetPdbName();
    }

    @Override
    public void action() throws AutoUpgException
    {
        upgLogger.info(lang.entxt("CNPU_M1",conName));
        try
        {
            getExecuteSql(true).quickSQL(conName, "alter pluggable database open upgrade;",false);
        }
        catch (SQLException e)
        {
            upgLogger.error(e.getMessage(), e);
            throw new UPG3000(e);
        }
    }

    @Override
    public void executeStep() throws AutoUpgException
    {
        action();
    }

    @Override
    public String getMessage()
    {
        return lang.txt("CNPU_M2");
    }
}
