package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Check to catch Oracle Label Security Version with Database OLS version mismatch.
 */
@CheckInfo(contact = "checkowner3", fixable = false, lastModified = "10/10/18")
public class ols_version
        extends Check
{

    /**
     * Constructor for checks - all check classes need to have the same
     *
     * @param engine that will control this check
     */
    public ols_version(ChecksEngine engine)
    {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Perform a check if OLS version in the source database
     * and Oracle Label security version is same or not.
     *
     * @param oh the Oracle Home from where the query will be executed
     * @param conName the container to execute the check, if pluggable
     */
    @Override
    public Action checkCode(String oh, String conName)
    {
        String ols_loaded_q = "SELECT nvl(dbms_registry.is_loaded('OLS'), 0) from sys.dual;";
        String catproc_version_q = "SELECT version FROM sys.registry$ WHERE cid = 'CATPROC';";
        String ols_version_q = "SELECT version FROM sys.registry$ WHERE cid = 'OLS';";
        String ols_loaded = sql.simpleQueryNoError(conName, ols_loaded_q);
        boolean isOLSLoaded = ols_loaded != null && ols_loaded.equals("1");
        if (isOLSLoaded) {
            String catproc_version = sql.simpleQueryNoError(conName, catproc_version_q);
            String ols_version = sql.simpleQueryNoError(conName, ols_version_q);
            if (catproc_version == null || ols_version == null) {
                return Action.newJavaResult("FAILURE");
            }
            String ols_version_n_dots;
            if (Integer.parseInt(ols_version.substring(0, 2)) >= Constants.START_VERSION_FOR_2_DIGIT_COMPARISON) {
                ols_version_n_dots = Utilities.convert_version_to_n_dots(ols_version, 0);
            }
            else {
                ols_version_n_dots = Utilities.convert_version_to_n_dots(ols_version, 3);
            }
            if ((ols_version.equals(catproc_version)) ||
                (("," + engine.val("C_UPGRADABLE_VERSIONS") + ",").contains("," + ols_version_n_dots + ",")))
            {
                return Action.newJavaResult("SUCCESS");
            }
            return Action.newJavaResult("FAILURE");
        }
        else {
            return Action.newJavaResult("SUCCESS");
        }
    }
}
