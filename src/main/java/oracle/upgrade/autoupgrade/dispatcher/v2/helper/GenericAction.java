/*
 * Callback run by a JobBuilder generic or dispatcher step; it may throw AutoUpgException.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public interface GenericAction {
    void executeAction() throws AutoUpgException;
}
