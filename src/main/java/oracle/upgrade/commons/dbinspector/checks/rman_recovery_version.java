/*
 * Decides in Java, without running any SQL, whether to raise an informational notice. It returns
 * SUCCESS only for a pluggable container of a CDB, and FAILURE for a non-CDB or for the CDB$ROOT
 * container.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact      = "egray",
        fixable      = false,
        lastModified = "02/20/19"
)
public class  rman_recovery_version extends Check {

    /**
     * Constructor
     */
    public  rman_recovery_version(ChecksEngine engine) {
        super(engine);
        PDBCompatible       = false;
        fixable             = false;
        minIncVersion       = Constants.NONE;
        maxExcVersion       = Constants.NONE;
        introducedInRelease = Version.V122;
        stage               = Stage.PRECHECKS;
        severity            = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // Example: a CDB checked in container PDB1 gives SUCCESS; the same CDB checked in
        // CDB$ROOT, or any non-CDB, gives FAILURE.
        if (engine.getUpgradeConfig().isCdb() && !conName.equals("CDB$ROOT"))
            return Action.newJavaResult("SUCCESS");
        else
            return Action.newJavaResult("FAILURE");
    }
}
