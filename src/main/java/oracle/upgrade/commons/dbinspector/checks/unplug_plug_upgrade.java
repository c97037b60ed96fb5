/*
 * Returns SUCCESS unless the work option is unplugPlug. For unplugPlug it returns a '#'-joined
 * string of the container name, the SID and the target CDB. The constructor sets it up as a
 * PDB-compatible WARNING precheck with no fix, starting at Version.V12102.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "jdoe", fixable = false, lastModified = "04/28/20")
public class unplug_plug_upgrade extends Check
{
    public unplug_plug_upgrade(ChecksEngine engine)
    {
        super(engine);

        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Version.V12102;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V122;
        this.stage = Stage.PRECHECKS;
        this.severity = Check.Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName)
    {
        if (uc.getWorkOption() != WorkOption.unplugPlug)
        {
            return Action.newJavaResult("SUCCESS");
        }

        // For container PDB1, SID ORCL and target CDB CDB2 the result is PDB1#ORCL#CDB2;
        // String.join writes any null part as the text null.
        return Action.newJavaResult(String.join("#", conName, uc.getSID(), uc.getTargetCdb()));
    }
}
