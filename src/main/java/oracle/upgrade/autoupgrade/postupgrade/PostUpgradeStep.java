/*
 * Contract for one post-upgrade step: run it, then give its message and its localized and English
 * reports.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public interface PostUpgradeStep {

    void executeStep() throws AutoUpgException;

    String getMessage();

    String getDetails();

    String getENDetails();
}
