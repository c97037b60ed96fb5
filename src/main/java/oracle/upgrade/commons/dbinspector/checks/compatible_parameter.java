/*
 * Checks that the database's current compatible setting is not below the minimum the upgrade
 * needs, unless the during-upgrade pfile already sets compatible to exactly that minimum. Its fix
 * writes the minimum into both the during-upgrade and after-upgrade pfiles. In a CDB only CDB$ROOT
 * is judged. A failure result joins a report value, the minimum and a four-part version string
 * with "#".
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "AUTHOR1", fixable = true, lastModified = "05/13/17")
public class compatible_parameter extends Check{

    public compatible_parameter(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = false;
        this.fixable = true;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        this.severity = Check.Severity.ERROR;
        this.serialFixUp = true;
    }
    
    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        String currentCompatible = engine.getUpgradeConfig().getCompatible();
        String pFileParamValue = engine.getParamFromPFile("compatible", PFileScope.DURING_UPGRADE);
        String minCompatible = engine.val("C_MINIMUM_COMPATIBLE");
        
        // Every container of a CDB other than CDB$ROOT passes at once, so only the root can report
        // this failure.
        if (this.uc.isCdb() && !conName.equals("CDB$ROOT")){
            return Action.newJavaResult("SUCCESS");
        }
        
        // Fails only when both hold: the current value is below the minimum, and the pfile entry
        // is missing or differs from it. Example: current 11.2.0, minimum 12.2.0, pfile '12.2.0'
        // has its quotes stripped, compares equal and gives SUCCESS. With no pfile entry the check
        // fails.
        if (Utilities.cmpVersions(currentCompatible, minCompatible) < 0 &&
                (pFileParamValue == null || Utilities.cmpVersions(pFileParamValue.replace("'", ""), minCompatible) != 0)){
            return Action.newJavaResult(engine.val("C_ORACLE_VERSION_REPORT") +
                    "#" + minCompatible +
                    "#" + engine.val("DB_VERSION_4_DOTS"));
        }else{
            return Action.newJavaResult("SUCCESS");
        }
    }
    
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception{
        String parameter = "compatible";
        
        // When run is false, no pfile is touched and only the fix Action is returned.
        if (run){
            // The value is wrapped in single quotes, the same quoted form the check strips before
            // comparing.
            String value = "'" + engine.val("C_MINIMUM_COMPATIBLE") + "'";
            engine.fixUpPfile("compatible", value, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
            engine.fixUpPfile("compatible", value, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
        }

        return Action.newJavaFix();
    }
}
