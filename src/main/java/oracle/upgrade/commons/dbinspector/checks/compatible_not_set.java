/*
 * Fails, before the upgrade, when the pfile used during the upgrade has no compatible entry. Its
 * fix copies the database's current compatible value into the pfiles for both the during-upgrade
 * and after-upgrade scopes.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Check to see if compatible is set.
 */
@CheckInfo(
           contact = "RGRAY",
           fixable = true,
           lastModified = "05/13/17")
public class compatible_not_set extends Check {
    public compatible_not_set(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V18;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        // Only the presence of the entry matters. Its value is not compared.
        String pFileParamValue = engine.getParamFromPFile("compatible", PFileScope.DURING_UPGRADE);
        if (pFileParamValue != null)
            return Action.newJavaResult("SUCCESS");
        return Action.newJavaResult("FAILURE");
    }

    /**
     * When run is false, no pfile is touched and only the Java fix marker is returned. The value
     * is wrapped in single quotes, the same form that compatible_grp strips off when it reads this
     * parameter back. UPDATE_OR_ADD replaces an existing entry or adds a new one in each scope.
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        String parameter = "compatible";
        String value = null;
        if (run) {
            value = "'" + engine.getParameterValue("compatible") + "'";
            engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
            engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
        }
        return Action.newJavaFix();
    }
}
