/*
 * Post-upgrade warning that asks Utilities.getStandbyNonePdbList for a list of PDB names and
 * reports the list when it is non-empty.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "welin",
        fixable = false,
        lastModified = "28/04/21"
)
public class pdb_created_standbys_none extends Check{
    public pdb_created_standbys_none(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.POSTCHECKS;
        this.severity = Check.Severity.WARNING;
    }
    @Override
    public Action checkCode(String oh, String conName) throws UpgException {
        // A null or empty list passes. Otherwise the list's toString form, such as [PDB1, PDB2],
        // becomes the entire result text.
        List<String> pdbList = Utilities.getStandbyNonePdbList(uc);
        if(pdbList!=null && pdbList.size()>0) {
            return Action.newJavaResult(pdbList.toString());
        } else {
            return Action.newJavaResult("SUCCESS");
        }
    }
}
