/*
 * Reports, as an informational table, the number of INVALID objects for each owner in the
 * container's precomputed invalid-object details, for databases from version 12.1. Nothing is
 * queried here: the list comes from engine.getPdbInfo. Each owner becomes one '#'-terminated row,
 * and the rows plus a two-column header go to engine.serializeTable.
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

/**
 * Lists the number of INVALID objects owned by each Oracle-Maintained user.
 */

@CheckInfo(contact = "dev_three", fixable = false, lastModified = "03/29/21")
public class invalid_ora_obj_info extends Check {

  public invalid_ora_obj_info(ChecksEngine engine) {

    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Version.V121;
    this.maxExcVersion = Constants.NONE;
    this.stage = Stage.PRECHECKS;
    this.severity = Check.Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    List<String> rows = new ArrayList<>();
    List<inv_objs_by_owner_t> inv_ora_objs_by_owners =
        engine.getPdbInfo(conName).invalidObjectDetails.inv_ora_objs_by_owners;

    // An empty list still yields one row, with NONE in both columns, so the table is never empty.
    if (inv_ora_objs_by_owners.size() == 0) {
      rows.add(lang.txt("NONE") + "#" + lang.txt("NONE") + "#");
    } else {
      // Populate the rows to be serialized
      for (inv_objs_by_owner_t invalid_owner : inv_ora_objs_by_owners) {
        // Each row ends with '#', like the NONE row; an owner SYS with 3 objects gives "SYS#3#".
        rows.add(invalid_owner.owner + "#" + invalid_owner.inv_obj_cnt + "#");
      }
    }
    String header = "Oracle-Maintained User Name#Number of INVALID Objects";
    return Action.newJavaResult(engine.serializeTable(rows, "#", header));

  }
}
