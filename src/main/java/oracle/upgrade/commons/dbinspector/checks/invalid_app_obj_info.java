/*
 * Builds the same owner and invalid-count table as invalid_all_obj_info, from the engine's cached
 * invalid-object details for the container, but under an "Application User Name" header. Its lower
 * bound of V121 mirrors invalid_all_obj_info's upper bound. It is an informational, PDB-compatible
 * precheck with no fix.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.inv_objs_by_owner_t;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "contact_e",
           fixable = false,
           lastModified = "03/29/21")

public class invalid_app_obj_info extends Check {

    public invalid_app_obj_info(ChecksEngine engine) {
        super(engine);
        
        // Instance Metadata
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Version.V121;
        maxExcVersion = Constants.NONE;
    
        //Properties
        stage = Stage.PRECHECKS;
        severity = Check.Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) {

        List<String>  rows                         = new ArrayList<>();
        // The source list is inv_usr_objs_by_owners, the same field that invalid_all_obj_info
        // uses.
        List<inv_objs_by_owner_t> inv_usr_objs_by_owners = engine.getPdbInfo(conName).invalidObjectDetails.inv_usr_objs_by_owners;

        if (inv_usr_objs_by_owners.size() == 0) {
            // With no owners, one row of localized NONE values keeps the table non-empty.
            rows.add(lang.txt("NONE") + "#" + lang.txt("NONE") + "#");
        } else {
            for (inv_objs_by_owner_t invalid_owner : inv_usr_objs_by_owners) {
                // For example, owner APP1 with 2 invalid objects gives "APP1#2#". The trailing "#"
                // closes the second column.
                rows.add(invalid_owner.owner +"#" + invalid_owner.inv_obj_cnt +"#");
            }
        }
        
        // Both header columns are split on the "#" passed to serializeTable.
        String header = "Application User Name#Number of INVALID Objects";
        return Action.newJavaResult(engine.serializeTable(rows, "#", header));
    }
}
