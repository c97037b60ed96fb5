/*
 * Reports hidden parameters, meaning names starting with an underscore, taken from v$parameter
 * with ismodified other than 'MODIFIED' and _oracle_script excluded. A name is kept only if the
 * engine does not treat it as obsolete and the during-upgrade pfile holds it. In a Data Guard
 * rolling upgrade, two further names are dropped. The result is SUCCESS, or the sorted names
 * joined with "<br>", reported at recommend severity.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "contact_c",
           fixable = false,
           lastModified = "05/14/17")

public class hidden_params extends Check {

    public hidden_params(ChecksEngine engine) {
        super(engine);            
        
        // Instance Metadata
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        
        // Properties
        stage = Stage.PRECHECKS;  
        severity = Check.Severity.RECOMMEND;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        
        // Hidden parameters, excluding _oracle_script
        final String query = "SELECT name FROM sys.v$parameter WHERE name LIKE '\\_%' ESCAPE '\\'  AND name <> '_oracle_script'  AND ismodified != 'MODIFIED';";
        // Each row is one parameter name. The list is later filtered in place.
        List<String> hiddenParams = sql.quickSQL(conName, query);

        // Some hidden parameters are excluded when doing a rolling upgrade
        boolean isRollingUpgrade = false;

        // The rolling-upgrade context is only queried for sources at 12.1 or later. Older sources
        // keep isRollingUpgrade false and so skip nothing extra.
        if (Utilities.cmpVersions(uc.getSourceVersion(), Version.V121) >= 0) {
            final String rollingUpgQuery = "SELECT sys_context('userenv','IS_DG_ROLLING_UPGRADE') FROM SYS.DUAL;";
            // Any answer other than TRUE, in any letter case, counts as not rolling.
            isRollingUpgrade = sql.simpleQuery(conName, rollingUpgQuery).equalsIgnoreCase("TRUE");
        }

        // Add hidden params that are to be excluded when doing a rolling upgrade
        List<String> rollingUpgradeParamsToSkip = isRollingUpgrade
                ? Arrays.asList("_allow_compatibility_adv_w_grp", "_rac_dbtype_reset")
                : Collections.emptyList();

        // Do not give error on hidden params that are not also in the pfile
        
        // We have the list of params returned from the query,
        //    Now need to iterate through them and verify each is not obsolete and it is in the pfile
        for (Iterator<String> i = hiddenParams.iterator(); i.hasNext();) {
            String parameter = i.next();
            // A name survives only when both conditions hold. Obsolete names and names absent from
            // the pfile are removed in the else branch.
            if (!engine.parameterIsObsoleted(parameter) && engine.getParamFromPFile(parameter, PFileScope.DURING_UPGRADE) != null) {
                // Not obsolete and in the pfile, keep it unless skipped for a rolling upgrade
                if (rollingUpgradeParamsToSkip.contains(parameter.toLowerCase())) {
                    // Removing through the iterator, not the list, avoids a
                    // ConcurrentModificationException during the loop.
                    i.remove();
                }
            } else {
                // Obsolete or not in the pfile,
                //Remove it from the list of hidden params
                i.remove();
            }
        }
        
        // An empty list after filtering means there is nothing to recommend.
        if (hiddenParams.size() == 0) {
            return Action.newJavaResult("SUCCESS");
        }
        
        // At least one hidden parameter if we get here
        hiddenParams.sort(null);
    
        // sort(null) uses natural String order, so "_b" and "_a" come out as "_a<br>_b".
        return Action.newJavaResult(String.join("<br>",hiddenParams));    
    }
    
}
