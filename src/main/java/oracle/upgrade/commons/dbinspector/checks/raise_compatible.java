package oracle.upgrade.commons.dbinspector.checks;

import java.util.List;

import oracle.upgrade.autoupgrade.utils.rollback.Grp;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Check for Databases where a restore point is defined, since once you
 * raise compatible you won't be able to flash back.
 * 
 * @see oracle.upgrade.commons.dbinspector.tools.Check
 * 
 */
@CheckInfo(
contact      = "asmith",
fixable      = false,
lastModified = "01/23/21"
)
public class raise_compatible extends Check { 
   
    /*
     * Constructor
     */
    public raise_compatible(ChecksEngine engine) {
        super(engine);
        PDBCompatible       = false;
        fixable             = false;
        minIncVersion       = Constants.NONE;
        maxExcVersion       = Constants.NONE;
        stage               = Stage.PRECHECKS; 
        severity            = Severity.ERROR;
        runScope            = RunScope.AUTOUPGRADE;
    }

    /*
     * Function describing code to run
     */
    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        if (!uc.isRaiseCompatible()) {
            return Action.newJavaResult("SUCCESS");
        }
        String checkCode = engine.assemble(
         "select name from v$restore_point;");
        // Return SUCCESS or the list of remaining restore points
        List<String> grpResult = sql.quickSQL(conName, checkCode);
        //remove from the list our GRP
        String grpName = Grp.getGRPName(uc);
        grpResult.removeIf(grpAU -> grpAU.equalsIgnoreCase(grpName));
        if (grpResult.size() > 0) { 
           return Action.newJavaResult(grpResult.toString());
        } 
        return Action.newJavaResult("SUCCESS");
    }
}
