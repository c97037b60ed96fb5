/*
 * Lists the components of a container that will not be processed, and does so only when the source
 * and target four-part version strings differ. It keeps non-metadata components in the SERVER
 * namespace that are unprocessed. Matching versions or an empty list give SUCCESS. It is an INFO
 * precheck with no fix, and both version bounds are set to Constants.NONE.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.stream.Collectors;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "asmith", fixable = false, lastModified = "02/20/19")
public class upg_by_std_upgrd extends Check
{
    public upg_by_std_upgrd(ChecksEngine engine)
    {
        super(engine);

        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        this.severity = Check.Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName)
        throws SQLException
    {
        // Equal strings end the check before getComponents is ever called; equals throws a
        // NullPointerException if the C_ORACLE_HIGH_VERSION_4_DOTS value comes back null.
        if (engine.val("C_ORACLE_HIGH_VERSION_4_DOTS").equals(engine.val("DB_VERSION_4_DOTS")))
        {
            return Action.newJavaResult("SUCCESS");
        }

        // @formatter:off
        String componentsNotBeingUpgraded =
                  engine.getComponents(conName).values().stream()
                        .filter(comp -> comp.getCompType() != Component.CompType.METADATA)
                        .filter(comp -> comp.getNamespace().equals("SERVER"))
                        .filter(comp -> !comp.isProcessed())
                        .map(Component::getCid)
                        .sorted()
                        .collect(Collectors.joining(", "));
        // @formatter:on

        if (componentsNotBeingUpgraded.length() > 0)
        {
            // Ids are sorted before joining, so the output does not depend on the map's iteration
            // order; for example, components APEX and XDB always yield "APEX, XDB".
            return Action.newJavaResult(componentsNotBeingUpgraded);
        }

        return Action.newJavaResult("SUCCESS");
    }
}
