/*
 * Two calls a dispatcher exposes: one runs the job, one ends it early.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public interface StandardDispatcher {
    void executeDispatcher() throws AutoUpgException;
    void killCtx() throws AutoUpgException;
}
