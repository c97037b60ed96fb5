package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/**
 *  When it is not possible to create an spfile from a pfile, we get this exception
 */

@AutoUpgExceptionMsg(msg = "IO error creating database spfile")
public class UPG1407 extends AutoUpgAbortException {
}
