/*
 * Fails the upgrade precheck when restoration is requested but the recovery area is unusable,
 * meaning no named recovery file destination exists or DB_RECOVERY_FILE_DEST_SIZE is "0". In every
 * other case it reports SUCCESS. It is limited to the AutoUpgrade run scope, is not
 * PDB-compatible, and has error severity.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 *   Verifies that a recovery file destination and its size are set when restoration is enabled.
 */
@CheckInfo(contact = "contact_b",
           fixable = false,
           lastModified = "02/28/19")
public class flash_recovery_area_setup extends Check {

    public flash_recovery_area_setup(ChecksEngine engine) {
        super(engine);
        
        // Instance Metadata
        PDBCompatible = false;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
    
        //Properties
        stage = Stage.PRECHECKS;
        severity = Check.Severity.ERROR;
        runScope = Check.RunScope.AUTOUPGRADE;   
       
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        // The recovery area only matters when restoration is enabled, so otherwise the check
        // passes without running any query.
        if (!uc.isRestoration()){
            return Action.newJavaResult("SUCCESS");
        }

        String query = 
          "select count(*) FROM SYS.V$RECOVERY_FILE_DEST WHERE NAME IS NOT NULL;";
        // count(*) always returns exactly one row, so get(0) is the count as text.
        String results = sql.quickSQL(conName, query).get(0);
        
        String recoverSize = 
            sql.quickSQL(conName,
                         "select VALUE bytes from sys.v$parameter where upper(name)='DB_RECOVERY_FILE_DEST_SIZE';").get(0);
        
        // Both tests compare strings. For example, a named destination with a size of "0" still
        // gives FAILURE.
        if (results.equals("0") || recoverSize.equals("0"))
            return Action.newJavaResult("FAILURE");
        return Action.newJavaResult("SUCCESS");
    }
    
}
