/*
 * Post-upgrade informational check. When Constants.IS_WINDOWS is set, it returns an oradim command
 * line from the target home's bin directory for creating a service for the database. On other
 * systems it returns SUCCESS. The SID is uppercased before it is placed in the command.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "AUTHOR2", fixable = false, lastModified = "08/21/19")
public class create_windows_service extends Check{

    public create_windows_service(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = false;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Constants.NONE;
        this.stage = Stage.POSTCHECKS;
        this.severity = Check.Severity.INFO;
        this.runScope = RunScope.AUTOUPGRADE;
    }
    
    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        boolean isWindows = Constants.IS_WINDOWS;
        String targetHome = engine.getUpgradeConfig().getTargetHome();
        String SID = engine.getUpgradeConfig().getSID().toUpperCase();
        
        if (isWindows){
            // Backslash separators are hard-coded, so the path is only built in the Windows
            // branch. The braces around SID, password and max users are part of the returned text
            // as written.
            return Action.newJavaResult(targetHome + "\\bin\\oradim.exe " +
                   "-NEW -SID {" + SID + "} -SYSPWD {MY-SYS-PASSWORD} -MAXUSERS {1000} -STARTMODE auto -SPFILE"); 
        }else{
            return Action.newJavaResult("SUCCESS");
        }
    }
}
