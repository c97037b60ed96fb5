/*
 * Recommendation check on whether an in-place upgrade of a CDB will turn on local undo; it is not
 * run per PDB. Its result goes back as a Java result rather than a PL/SQL block: SUCCESS, or the
 * database SID when the engine reports that local undo will not be enabled.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "owner_c", fixable = false, lastModified = "05/19/20")
public class enable_local_undo extends Check {

    public enable_local_undo(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = Version.V12101;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = Stage.PRECHECKS;
        severity = Severity.RECOMMEND;
    }

    /**
     * Checks whether local undo will be enabled for a CDB upgraded in place.
     * 
     * @param oh The Oracle Home that is being checked.
     * @param conName The Container that is being checked.
     * @return Action with SUCCESS, or the SID when local undo will not be enabled
     */
    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        boolean isCDB = uc.isCdb();

        // Only in-place upgrades of a CDB are checked
        if (isCDB && uc.getWorkOption().isInPlaceUpgrade()) {
            // The engine is asked about CDB$ROOT only, whatever container conName names.
            if (engine.localUndoWillBeEnabledDuringUpgrade("CDB$ROOT")) {
                return Action.newJavaResult("SUCCESS");
            } else {
                return Action.newJavaResult(uc.getSID());
            }
        } else {
            // Non-CDB databases and upgrades that are not in place always pass.
            return Action.newJavaResult("SUCCESS");
        }
    }
}
