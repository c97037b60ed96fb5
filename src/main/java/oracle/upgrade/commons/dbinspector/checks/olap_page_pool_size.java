/*
 * Checks olap_page_pool_size across the engine's before-, during- and after-upgrade pfile scopes.
 * It fails only when the parameter is set before upgrade and is still present in the during- or
 * after-upgrade pfile. The fix deletes it from those two later scopes and leaves the
 * before-upgrade pfile unchanged. It is marked not PDB compatible, and both methods ignore oh and
 * conName.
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
 * Check if olap_page_pool_size is set in the pfile before upgrade and still
 * kept in the pfiles used during or after upgrade.
 *
 */
@CheckInfo(contact = "devthree", fixable = true, lastModified = "02/07/19")
public class olap_page_pool_size extends Check {

    /**
     * The same key is used for all three reads and both deletes.
     */
    private final String OLAP_PAGE_POOL_SIZE = "olap_page_pool_size";

    public olap_page_pool_size(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V18;
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        // All three scopes are read up front, even though the later two go unused when the before
        // value is null.
        String pFileParamValueBefore = engine.getParamFromPFile(OLAP_PAGE_POOL_SIZE, PFileScope.BEFORE_UPGRADE);
        String pFileParamValueDuring = engine.getParamFromPFile(OLAP_PAGE_POOL_SIZE, PFileScope.DURING_UPGRADE);
        String pFileParamValueAfter = engine.getParamFromPFile(OLAP_PAGE_POOL_SIZE, PFileScope.AFTER_UPGRADE);
        // A null before-upgrade value means the parameter is absent from that pfile, so nothing
        // can have been carried over.
        if (pFileParamValueBefore == null) {
            return Action.newJavaResult("SUCCESS");
        }
        // Example: set before, absent during and present after gives FAILURE; absent from both
        // later pfiles gives SUCCESS.
        if (pFileParamValueDuring == null && pFileParamValueAfter == null) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult("FAILURE");
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        // The value stays null for both DELETE calls; only the name and scope are meaningful
        // there.
        String value = null;
        // With run false the pfiles are untouched and only the fix action is returned.
        if (run) {
            engine.fixUpPfile(OLAP_PAGE_POOL_SIZE, value, PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
            engine.fixUpPfile(OLAP_PAGE_POOL_SIZE, value, PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
        }
        return Action.newJavaFix();
    }
}
