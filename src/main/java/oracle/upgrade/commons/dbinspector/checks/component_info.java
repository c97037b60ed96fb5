/*
 * Reports, as an informational table, every component registered in the given container except
 * those of METADATA type. Each row joins CID, current version, status, original version, previous
 * version and schema with "#". serializeTable is given the same separator and a header with
 * matching columns. The check only reports and never fails.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "author3", fixable = false, lastModified = "03/29/21")
public class component_info extends Check{

    public component_info(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        this.severity = Check.Severity.INFO;
    }
    
    @Override
    public Action checkCode(String oh, String conName) {
        List<String> comps = new ArrayList<>();
        for (Component c : engine.getComponents(conName).values()){
            // METADATA components are left out of the table entirely.
            if (c.getCompType() == Component.CompType.METADATA) continue;
            comps.add(c.getCid() + "#" + c.getVersion() + "#" + c.getStatus() + "#" 
                    + c.getOrig_version() + "#" + c.getPrev_version() + "#" + c.getSchema());
        }
        // The column order here must match the field order built into each row above, or values
        // land under the wrong headings.
        String header = "Component CID#Current Version#Current Status#Original Version#Previous Version#Component Schema";
        return Action.newJavaResult(engine.serializeTable(comps, "#", header));
    }
}
