/*
 * Blocks an upgrade that uses restoration when the compatible value in force during the upgrade
 * would be above the database's current compatible. The value in force is the larger of
 * C_MINIMUM_COMPATIBLE and either the during-upgrade pfile value or, when the pfile has none, the
 * current compatible.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Check to ensure we do not have the compatible parameter set to a value that is higher then the current compatible
 * parameter.
 */
@CheckInfo(contact = "tbrown", fixable = false, lastModified = "08/14/2019")
public class compatible_grp extends Check {
    public compatible_grp(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = RunScope.AUTOUPGRADE;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {

        boolean restorationBeingUsed = engine.getUpgradeConfig().isRestoration();
        String currentCompatible = engine.getUpgradeConfig().getCompatible();
        String minCompatible = engine.val("C_MINIMUM_COMPATIBLE");
        String duringPFileCompatible = engine.getParamFromPFile("compatible", PFileScope.DURING_UPGRADE);
        String compatibleDuringUpgrade;

        // Without a pfile value, the current compatible can never fall below the chosen value, so
        // in that case the check passes. With a comparator-style cmpVersions, a current value of
        // 12.2.0 against a minimum of 19.0.0 gives 19.0.0.
        if (duringPFileCompatible == null) {
            compatibleDuringUpgrade = (Utilities.cmpVersions(currentCompatible, minCompatible) > 0) ? currentCompatible
                    : minCompatible;
        } else {
            compatibleDuringUpgrade = (Utilities.cmpVersions(duringPFileCompatible.replace("'",""), minCompatible) < 0) ? minCompatible
                    : duringPFileCompatible.replace("'", "");
        }

        // Both conditions must hold. A higher during-upgrade compatible without restoration still
        // returns SUCCESS.
        if (Utilities.cmpVersions(currentCompatible, compatibleDuringUpgrade) < 0 && restorationBeingUsed) {
            return Action.newJavaResult("FAILURE");
        }

        return Action.newJavaResult("SUCCESS");
    }
}
