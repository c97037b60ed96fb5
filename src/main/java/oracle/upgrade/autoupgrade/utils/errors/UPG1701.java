package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * Error while stopping the queue jobs during drain
 */


@AutoUpgExceptionMsg(msg = "Error stopping queue jobs during drain")
    public class UPG1701 extends AutoUpgAbortException {
}
