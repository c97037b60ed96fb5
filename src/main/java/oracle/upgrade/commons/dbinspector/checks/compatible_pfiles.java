/*
 * Compares the compatible value in the during-upgrade and after-upgrade pfiles with the database's
 * current compatible parameter and with the required minimum. A pfile value is accepted when it is
 * unchanged from the current value or equals the minimum. A failure result is the full location of
 * each offending pfile, and both are joined with a comma when both offend. If the during-upgrade
 * pfile has no compatible entry, the check passes without looking further. It runs only in
 * AUTOUPGRADE scope and has no fix.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.Optional;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "AUTHOR2", fixable = false, lastModified = "01/23/21")
public class compatible_pfiles extends Check {

    public compatible_pfiles(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = false;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.ERROR;
        this.runScope = RunScope.AUTOUPGRADE;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        Parameter compatible = engine.getAllParameters().get("compatible");
        // A missing entry becomes the marker "N/A", so the trims and comparisons below never see
        // null.
        String duringPFileValue = Optional.ofNullable(engine.getParamFromPFile(compatible.getName(), PFileScope.DURING_UPGRADE)).orElse("N/A");
        String afterPFileValue = Optional.ofNullable(engine.getParamFromPFile(compatible.getName(), PFileScope.AFTER_UPGRADE)).orElse("N/A");

        // Surrounding blanks and quotes are removed, so a pfile value of '19.0.0' compares equal
        // to 19.0.0.
        duringPFileValue = duringPFileValue.trim().replace("\'", "");
        afterPFileValue = afterPFileValue.trim().replace("\'", "");
        String beforeCompatible = compatible.getValue();

        if (duringPFileValue.equals("N/A")){
            return Action.newJavaResult("SUCCESS");
        }
        boolean isAfterEqualsToBefore = beforeCompatible.equals(afterPFileValue);
        boolean isDuringEqualsToBefore = beforeCompatible.equals(duringPFileValue);
        // When both pfiles differ from the current value, each must equal the minimum. Example:
        // current 12.2.0, minimum 19.0.0, during 19.0.0, after 18.0.0 returns only the
        // after-upgrade location.
        if (!isAfterEqualsToBefore && !isDuringEqualsToBefore){
            if (!isMinimumCompatible(afterPFileValue)&& !isMinimumCompatible(duringPFileValue)){
                 return Action.newJavaResult(String.join(",",PFileScope.DURING_UPGRADE.getFullPFileLocation(uc),
                          PFileScope.AFTER_UPGRADE.getFullPFileLocation(uc)));
            }else {
                if (!isMinimumCompatible(afterPFileValue)){
                    return Action.newJavaResult(PFileScope.AFTER_UPGRADE.getFullPFileLocation(uc));
                }
                 if (!isMinimumCompatible(duringPFileValue)){
                    return Action.newJavaResult(PFileScope.DURING_UPGRADE.getFullPFileLocation(uc));
                }
                return Action.newJavaResult("SUCCESS");
            }
        } else {
            // At least one pfile keeps the current value, and the other is checked against the
            // minimum. An after-upgrade value of "N/A" differs from the current value and is not
            // the minimum, so that location is reported. When both pfiles keep the current value,
            // control falls through to SUCCESS.
            if (!isAfterEqualsToBefore){
                if (isMinimumCompatible(afterPFileValue)){
                    return Action.newJavaResult("SUCCESS");
                }else {
                    return Action.newJavaResult(PFileScope.AFTER_UPGRADE.getFullPFileLocation(uc));
                }
            }
            // Reached only when the after-upgrade value equals the current one.
            if (!isDuringEqualsToBefore){
                if (isMinimumCompatible(duringPFileValue)){
                    return Action.newJavaResult("SUCCESS");
                }else {
                    return Action.newJavaResult(PFileScope.DURING_UPGRADE.getFullPFileLocation(uc));
                }
            }
        }
        return Action.newJavaResult("SUCCESS"); 
    }

    // True when the pfile value equals the minimum compatible needed for the upgrade.
    private boolean isMinimumCompatible(String compatiblePFileValue) {
        String value = engine.val("C_MINIMUM_COMPATIBLE");
        // The match is exact apart from case, so 19.0 does not match 19.0.0.
        if (!compatiblePFileValue.equalsIgnoreCase(value)) {
            return false;
        } else {
            return true;
        }
    }
}
