/*
 * Abort exception for a database that could not be removed from clusterware; a custom message is
 * required.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Database could not be removed from clusterware.")
public class UPG3114 extends AutoUpgAbortException {
    public UPG3114(String customMsg) {
        super(customMsg);
    }

}
