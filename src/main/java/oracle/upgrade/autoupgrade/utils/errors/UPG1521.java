/*
 * Abort exception for a failed ldap.ora copy in postupgrade; its only constructor takes the cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error copying ldap.ora file in postupgrade")
public class UPG1521 extends AutoUpgAbortException {

    public UPG1521(Throwable cause) {
        super(cause);
    }

}
