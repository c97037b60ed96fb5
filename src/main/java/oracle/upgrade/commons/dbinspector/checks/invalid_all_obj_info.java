/*
 * Produces an informational table of owners and their invalid-object counts for one container,
 * read from the invalid-object details the engine already holds in its PDB info. It does not query
 * the database itself. Its upper bound is V121, exclusive by its field name, which is the
 * complement of invalid_app_obj_info's V121 lower bound, so the two split the source versions
 * between them.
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

public class invalid_all_obj_info extends Check {

    
    public invalid_all_obj_info (ChecksEngine engine) {
        super(engine);
                
        // Instance Metadata
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Version.V121;
    
        //Properties
        stage = Stage.PRECHECKS;
        severity = Check.Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) {

        List<String>  rows                         = new ArrayList<>();
        // This reads the same inv_usr_objs_by_owners list that invalid_app_obj_info reads. Only
        // the header and version bounds differ.
        List<inv_objs_by_owner_t> inv_usr_objs_by_owners = engine.getPdbInfo(conName).invalidObjectDetails.inv_usr_objs_by_owners;

        if (inv_usr_objs_by_owners.size() == 0) {
            // An empty list still yields one row of localized NONE values, so the table always has
            // a body.
            rows.add(lang.txt("NONE") + "#" + lang.txt("NONE") + "#");
        } else {
            for (inv_objs_by_owner_t invalid_owner : inv_usr_objs_by_owners) {
                // Every row ends with the delimiter, so owner SCOTT with 3 invalid objects gives
                // "SCOTT#3#".
                rows.add(invalid_owner.owner +"#" + invalid_owner.inv_obj_cnt +"#");
            }       
        }              
        // The header uses the same "#" delimiter that serializeTable is given, giving two columns.
        String header = "User Name#Number of INVALID Objects";
        return Action.newJavaResult(engine.serializeTable(rows, "#", header));
    }
}
