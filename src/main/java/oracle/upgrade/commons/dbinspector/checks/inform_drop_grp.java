/*
 * Post-upgrade informational check that lists restore points named with the AUTOUPGRADE_9212_
 * prefix and turns them into ready-made "drop restore point" statements. It reports SUCCESS
 * without querying when the upgrade is not in place, or when restore points are set to be dropped
 * after upgrade and restoration is off. It is not PDB-compatible and runs only in the AutoUpgrade
 * scope.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "contact_d",
           fixable = false,
           lastModified = "03/25/20")
public class inform_drop_grp extends Check {

    public inform_drop_grp(ChecksEngine engine) {
        super(engine);
        
        PDBCompatible = false;
        fixable =  false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE; 
        introducedInRelease = Constants.NONE;
        stage = Stage.POSTCHECKS;   
        severity= Check.Severity.INFO;
        runScope = Check.RunScope.AUTOUPGRADE;   
    }
    
    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        // Any work option that is not in-place counts as the non-CDB-to-PDB case and exits early.
        boolean isNcdb2PDB = !uc.getWorkOption().isInPlaceUpgrade();
        StringBuilder dropQuery = new StringBuilder();
        String dropGRP = "drop restore point"; 
        if (isNcdb2PDB) {
            // Not applicable when the upgrade is not done in place
            return Action.newJavaResult("SUCCESS");
        }
        // When dropping after upgrade is already planned and restoration is off, there is nothing
        // to tell the user.
        if (uc.isDropGRPAfterUpgrade() && !uc.isRestoration()) {
            return Action.newJavaResult("SUCCESS");
        }
        
        // In LIKE, "_" matches any single character, so the prefix test is slightly looser than
        // the literal text.
        String checkCode = 
            engine.assemble("select name from v$restore_point where name like 'AUTOUPGRADE_9212_%';");        
                        
        List<String> grpResult = sql.quickSQL(conName, checkCode);
        
        // No matching restore points means no statements to suggest.
        if (grpResult.size() == 0) // No GRPs Found
            return Action.newJavaResult("SUCCESS");
     
        // GRP Name were found, list out all the drop restore point commands
        grpResult.forEach(grpName -> dropQuery.append(" ").append(dropGRP).append(" ").append(grpName).append(";"));
          
        // Each name becomes " drop restore point NAME;", so names A and B give " drop restore
        // point A; drop restore point B;" with a leading space.
        return Action.newJavaResult(dropQuery.toString());
    }
    
    
    
    
}
