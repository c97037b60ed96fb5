/*
 * Checks, before a non-CDB or PDB is moved into a target CDB, whether plugging into that CDB would
 * raise reportable violations. The work option chooses which violations count. A quick
 * compatibility check built from the job, logger, config and container then lists the violations.
 * Results are '#'-joined strings holding a message, the SID, the target CDB and a last text field.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;
import java.util.function.BiPredicate;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.QuickPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.annotations.CheckSplitSeverity;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "dev_b", fixable = false, lastModified = "09/03/20")
@CheckSplitSeverity(maxSeverity = Check.Severity.ERROR)
public class target_cdb_compatibility extends Check {

    @SuppressWarnings("WeakerAccess")
    public target_cdb_compatibility(final ChecksEngine engine) {

        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Version.V121;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V122;
        this.stage = Stage.PRECHECKS;
        // The engine picks ERROR or WARNING based on the target CDB, and the annotation caps the
        // split severity at ERROR.
        this.severity = engine.getSeverityBasedOnTargetCDB(Severity.ERROR, Severity.WARNING);
        this.runScope = RunScope.AUTOUPGRADE;
    }

    @Override
    public Action checkCode(final String oh, final String conName) throws SQLException {
        WorkOption workOption = uc.getWorkOption();
        // In-place upgrades have no target CDB, so the check passes at once.
        if (workOption.isInPlaceUpgrade()) {
            return Action.newJavaResult("SUCCESS");
        }
        final BiPredicate<PluginViolation, UpgradeConfig> compatibilityPredicate;
        // Only the three conversion work options are handled; any other option throws
        // IllegalArgumentException naming it.
        switch (workOption) {
            // The default predicate is narrowed to drop violations caused by components.
            case noncdb2pdb:
                // Ignore component violations for non-CDB to PDB conversion
                compatibilityPredicate =
                        CheckPluginCompatibility.DEFAULT_PREDICATE
                                .and((violation, uc) -> !violation.hasCause(PluginViolation.PluginCause.COMPONENT));
                break;
            case noncdb20:
            case unplugPlug:
                compatibilityPredicate = CheckPluginCompatibility.DEFAULT_PREDICATE;
                break;
            default:
                throw new IllegalArgumentException(workOption.name());
        }
        // When the target CDB cannot be reached, the result carries an unknown-status message and
        // a text naming the CDB, instead of violations.
        if (engine.targetCdbUnavailable()) {
            return Action.newJavaResult(String.join("#", "<br>"
                            + lang.txt("UNKNOWN_"),
                    uc.getSID(), uc.getTargetCdb(), lang
                            .txt("TARGET_CDB_UNAVAILABLE", uc.getTargetCdb(),
                                    Severity.ERROR, Severity.WARNING,
                                    Severity.ERROR)));
        }

        // Ties the compatibility check to this job, stage and container.
        final NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder()
                .job(getJob().getJobId())
                .logger(logger)
                .uc(uc)
                .stage(stage)
                .container(conName)
                .build();

        try {

            final QuickPluginCompatibility quickPluginCompatibility = new QuickPluginCompatibility(
                    properties, compatibilityPredicate);

            final List<PluginViolation> violations = quickPluginCompatibility.getReportableViolations();

            // Each violation's text is prefixed with <br>, and the last '#' field is left empty.
            if (violations.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (PluginViolation violation : violations) {
                    sb.append("<br>").append(violation.getReportableString());
                }
                return Action.newJavaResult(String.join("#", sb.toString(), uc.getSID(), uc.getTargetCdb(), ""));
            }
        } catch (SQLException e) {
            // A SQLException with this one error code is swallowed and the check passes; any other
            // code is rethrown.
            if (e.getErrorCode() != 65081) {
                throw e;
            }
        }

        return Action.newJavaResult("SUCCESS");
    }
}
