/*
 * For PDB plug-in or non-CDB conversion jobs, compares the component IDs in the source's registry$
 * with those in the target CDB and reports source components the target lacks. In-place upgrades
 * pass at once, and an unreachable target CDB yields a report whose component field is UNKNOWN.
 * Reports have six '#'-separated fields: target CDB, container, components, container type,
 * operation and a message.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.annotations.CheckSplitSeverity;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/*
 For PDBs, check that the list of components installed in the PDB is compatible with the list of components installed in the destination CDB.
 */
@CheckInfo(
        contact = "FREALVAR",
        fixable = false,
        lastModified = "09/03/20"
)
@CheckSplitSeverity(maxSeverity = Check.Severity.ERROR)
public class plugin_comp_compatibility extends Check {
    /**
     * Components in this list are never reported, even when the target CDB does not have them.
     */
    private static final List<String> ignorableComponents = Arrays.asList(new String[]{"AMD", "EM", "EXF", "RUL", "OWB", "APEX"});

    public plugin_comp_compatibility(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        // Severity is chosen by the engine from ERROR and WARNING according to the target CDB.
        this.severity = engine.getSeverityBasedOnTargetCDB(Check.Severity.ERROR, Check.Severity.WARNING);
        this.runScope = Check.RunScope.AUTOUPGRADE;
    }

    public Action checkCode(String oh, String conName) throws Exception {
        Language lang = Language.getInstance();
        if (this.uc.getWorkOption().isInPlaceUpgrade()) {
            this.logger.info(lang.entxt("PCC_M1", new Object[]{conName}));
            return Action.newJavaResult("SUCCESS");
        } else {
            String conType;
            String operationType;
            // Only unplugPlug is treated as a PDB plug-in. Every other non-in-place work option is
            // described as a non-CDB, with the PCC_M3 text as its operation.
            if (this.uc.getWorkOption() == WorkOption.unplugPlug) {
                conType = "PDB";
                operationType = "plug-in";
            } else {
                conType = "non-CDB";
                operationType = lang.txt("PCC_M3");
            }

            if (this.engine.targetCdbUnavailable()) {
                return Action.newJavaResult(String.join("#", new CharSequence[]{this.uc.getTargetCdb(), conName, lang.txt("UNKNOWN_"), conType, operationType, lang.txt("TARGET_CDB_UNAVAILABLE", new Object[]{this.uc.getTargetCdb(), Check.Severity.ERROR, Check.Severity.WARNING, Check.Severity.ERROR})}));
            } else {
                // The same upper-cased CID query runs on the source container and on the target
                // CDB, so the contains tests below are exact string matches.
                String compQuery = "select upper(CID) from registry$;";
                List<String> componentsInSource = this.sql.quickSQL(conName, compQuery);
                this.logger.info(lang.entxt("PCC_M2", new Object[]{componentsInSource.size(), conName}));
                ExecuteSql targetSql = ExecuteSql.execFromTargetCDB(this.logger, this.uc);
                List<String> componentsInTarget = targetSql.quickSQL(compQuery);
                this.logger.info(lang.entxt("PCC_M2", new Object[]{componentsInTarget.size(), this.uc.getTargetCdb()}));
                StringBuilder sb = new StringBuilder();
                Iterator iterator = componentsInSource.iterator();

                // collect source components missing from the target that are not ignorable
                scan:
                while(true) {
                    String component;
                    // A component is appended only if it is absent from the target and not
                    // ignorable. For a source with AMD, JAVAVM and OLS against a target with only
                    // JAVAVM, AMD is ignored and only OLS is collected.
                    do {
                        do {
                            if (!iterator.hasNext()) {
                                break scan;
                            }

                            component = (String)iterator.next();
                        } while(componentsInTarget.contains(component));
                    } while(ignorableComponents.contains(component));

                    sb.append(component).append(",");
                }

                // The trailing comma is dropped, so the example above reports OLS, and the message
                // field stays empty. An empty builder means nothing is missing and the check
                // passes.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                    return Action.newJavaResult(String.join("#", new CharSequence[]{this.uc.getTargetCdb(), conName, sb.toString(), conType, operationType, ""}));
                } else {
                    return Action.newJavaResult("SUCCESS");
                }
            }
        }
    }
}
