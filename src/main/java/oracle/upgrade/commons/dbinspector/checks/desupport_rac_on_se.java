/*
 * Warns, for sources below the Version.V19 bound, when a Standard Edition database has
 * CLUSTER_DATABASE set to TRUE. checkCode evaluates only in the CDB root or in a non-CDB, passes
 * every other container, and returns FAILURE or SUCCESS as a Java result.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.tracing.Stage;


@CheckInfo(contact = "devd", fixable = false, lastModified = "02/20/2019")
public class desupport_rac_on_se extends Check {

     public desupport_rac_on_se(ChecksEngine engine){
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Version.V19;
        this.introducedInRelease = Version.V193;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        boolean isRacSEDB;
        boolean isCDB = engine.getUpgradeConfig().isCdb();

        // Run this test in CDB root, or for a non-CDB
        if (isCDB && !engine.dbIsRoot(conName)) {
            return Action.newJavaResult("SUCCESS");
        }

        if (engine.getUpgradeConfig().getDbEdition() == DbEdition.SE) {
            // RAC instance requires Enterprise Edition to be supported.
            List<String> tmp = sql.quickSQL(
                   conName,
                   "SELECT 1 FROM sys.v$parameter WHERE upper(name) = 'CLUSTER_DATABASE' AND upper(value) = 'TRUE';",
                   false
            );

            // Both name and value are upper-cased, so any spelling of TRUE produces the single
            // row. A null or empty result leaves the database treated as not clustered.
            isRacSEDB = ((tmp != null) && (tmp.size() == 1));
        } else {
            isRacSEDB = false;
        }

        if (isRacSEDB) {
            return Action.newJavaResult("FAILURE");
        }

        return Action.newJavaResult("SUCCESS");
    }
}
