/*
 * Scoped to RunScope.AUTOUPGRADE, this check re-applies the AutoUpgrade job rules that the DEPLOY
 * mode adds on top of the current deploy mode. A job analysed in another mode thus learns, before
 * deployment, which DEPLOY-only requirements it fails. checkCode builds a SettingsGear for the
 * current mode and takes the rules from JobRulesValidator. It keeps those that do not apply now
 * but do apply to DEPLOY, and collects the summary and details of each one that isValidSetup
 * rejects. The collected text is returned as a Java result, or SUCCESS when nothing failed or the
 * check had to be skipped.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.jvalid.OpenDbInRightState;
import oracle.upgrade.autoupgrade.config.jvalid.PDBsAreOpenInRightState;
import oracle.upgrade.autoupgrade.config.jvalid.RemoveRefreshablePdbs;
import oracle.upgrade.autoupgrade.config.jvalid.Validable;
import oracle.upgrade.autoupgrade.config.links.JobRulesValidator;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * <p> THis validation does the following:</p>
 * <ul>
 *     <li>Uses validations that are used by AutoUpgrade before deploying the job.</li>
 *     <li>
 *         Applied the validations to the target mode. This validation starts account that
 *         requirements might have changed between analyze and deploy.
 *     </li>
 * </ul>
 */
@CheckInfo(contact = "devd", fixable = false, lastModified = "02/23/21")
public class deploy_job_validations extends Check {

     public deploy_job_validations(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = false;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.ERROR;
        runScope = RunScope.AUTOUPGRADE;
    }

    // Rules that are skipped because they can't be validated in edge situations, like manual mode.
    private final List<Class<?>> classToSkip = Arrays.asList(
            OpenDbInRightState.class,
            PDBsAreOpenInRightState.class,
            RemoveRefreshablePdbs.class
    );

    @Override
    public Action checkCode(String oh, String conName) {

        // Targed home is not discovered. manual mode. Can't run these rules.
        String targetHome = uc.getTargetHome();
        // The target home cannot be used when it is the literal "N/A" or names a path that does
        // not exist. Either way the rules cannot be evaluated, so the check passes.
        if (targetHome.equals("N/A") || !Files.exists(Paths.get(targetHome))) {
            return Action.newJavaResult("SUCCESS");
        }

        SettingsGear gear = getGear();
        DeployMode targetMode = DeployMode.DEPLOY;

        // DEPLOY is our target mode. Nowhere else to go. No validation necessary.
        if (gear.getDeployMode() == targetMode) {
            return Action.newJavaResult("SUCCESS");
        }

        StringBuilder reportFindings = new StringBuilder();

        // Each rule passes three filters in order: the skip list, which compares the exact runtime
        // class, so a subclass of a listed rule is not skipped; rules that already apply in the
        // current mode; and rules that do not apply to DEPLOY. Only the remaining rules are
        // checked with isValidSetup.
        for (Validable rule : JobRulesValidator.getValidations(gear, logger)) {

            // This is a special case when upgrade starts from manual mode
            // We can't validate
            if (classToSkip.contains(rule.getClass())) {
                continue;
            }

            // Already applies in the current mode
            if (rule.appliesTo(uc, gear.getDeployMode())) {
                continue;
            }

            // Check if this new validation applies to target
            if (!rule.appliesTo(uc, targetMode)) {
                continue;
            }

            // Not valid report findings
            if (!rule.isValidSetup(uc, targetMode)) {
                // Each failing rule adds '*', its summary and a newline, then any details, then
                // another newline. A rule without details therefore still leaves a blank separator
                // line after its summary.
                reportFindings.append("*").append(rule.validationSummary()).append(Constants.NEW_LINE);
                rule.getBrokenRuleDetails().ifPresent(
                        reportFindings::append
                );
                reportFindings.append(Constants.NEW_LINE);
            }
        }

        // We will add this information to precheck report.
        if (reportFindings.length() > 0) {
            return Action.newJavaResult(reportFindings.toString());
        }

        return Action.newJavaResult("SUCCESS");
    }

    /**
     * Builds a fresh SettingsGear on each call from the deploy mode held by the Settings
     * singleton. The SQL file directory is set only when the execution environment defines
     * SQLPATH.
     */
    private SettingsGear getGear() {
        SettingsGear gear = new SettingsGear();
        gear.setLogger(logger);
        gear.setDeployMode(Settings.getInstance().getDepMode());
        sql.getEnv().getEnvValue(ExecutionEnv.EnvVar.SQLPATH).ifPresent(gear::setSqlFileDir);
        return gear;
    }
}
