/*
 * Builds password file names and their directory name per platform, so drain steps agree on where
 * the files live.
 */
package oracle.upgrade.autoupgrade.drain;

import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DrainUtils {

    private DrainUtils() {
    }
    
    /**
     * Uses the database unique name: for example ORCL gives PWDORCL.ora on Windows and orapwORCL
     * elsewhere.
     */
    public static String getPasswordFileName(UpgradeConfig uc) {
        if (Constants.IS_WINDOWS) {
            return "PWD" + uc.getDbUniqueName() + ".ora";
        } else {
            return "orapw" + uc.getDbUniqueName();
        }
    }
    
    /**
     * Same pattern with the instance name, so each instance gets its own file name, for example
     * orapwORCL1.
     */
    public static String getPasswordFileName(Instance instance) {
        if (Constants.IS_WINDOWS) {
            return "PWD" + instance.getInstanceName() + ".ora";
        } else {
            return "orapw" + instance.getInstanceName();
        }
    }
    
    public static String getPasswordFileDirectorySuffix() {
        if (Constants.IS_WINDOWS) {
            return "database";
        } else {
            return "dbs";
        }
    }
}
