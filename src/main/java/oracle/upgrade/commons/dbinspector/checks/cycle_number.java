/*
 * Informational check for a CDB. In the root container it reports the number of PDBs and the
 * number upgraded in parallel, joined with "#". Non-CDB databases and non-root containers get
 * SUCCESS. Its minIncVersion is Version.V12101.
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

@CheckInfo(contact = "AUTHOR3", fixable = false, lastModified = "05/13/17")
public class cycle_number extends Check {

    public cycle_number(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = false;
        this.fixable = false;
        this.minIncVersion = Version.V12101;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V18;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.INFO;
    }
    
     @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        boolean isCDB = engine.getUpgradeConfig().isCdb();
        
        // Both conditions are required, so the counts appear only once, for the root of a CDB.
        if (isCDB && engine.dbIsRoot(conName)){
            return Action.newJavaResult(engine.val("DB_N_PDBS") + "#" + engine.val("NUM_PDBS_UPG_IN_PARALLEL"));
        }else{
            return Action.newJavaResult("SUCCESS");
        }

    }
}
