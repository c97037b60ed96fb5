/*
 * Holds the outcome of running one Check: its check and fix-up actions, the collected data and raw
 * values, and three Result values. Stage, fix-up stage, severity, name and fixability are not
 * stored but read from the wrapped check on each call.
 */
package oracle.upgrade.commons.pojos;

import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class CheckResult {
    private final Check check;
    private final Action checkAction;
    private final Action fixUpAction;
    private final Map<String, String> data;
    private final Result action;
    private final Result rule;
    private final Result brokenRule;
    private final List<String> rawValues;
    /**
     * Starts false; setForced turns it on and nothing here turns it off again.
     */
    private boolean forced = false;

    public CheckResult(Check check, Action checkAction, Action fixUpAction, Map<String, String> data, Result action, Result rule, Result brokenRule, List<String> rawValues) {
        this.check = check;
        this.checkAction = checkAction;
        this.fixUpAction = fixUpAction;
        this.data = data;
        this.action = action;
        this.rule = rule;
        this.brokenRule = brokenRule;
        this.rawValues = rawValues;
    }
    public Action getCheckAction() {
        return checkAction;
    }

    /**
     * Returns the fixUpAction passed to the constructor, under a different getter name.
     */
    public Action getFixupCode() {
        return fixUpAction;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Stage getStage() {
        return check.getStage();
    }

    public String getFixAtStage() {
        // Gives the enum constant name of the check's fix-up stage as a String rather than the
        // enum itself.
        return check.getFixupStage().name();
    }

    public Check.Severity getSeverity() {
        return check.getSeverity();
    }

    public String getCheckName() {
        return check.getCheckName();
    }

    public boolean isFixable() {
        return check.isFixable();
    }

    public boolean isAlwaysRunFixup() {
        return check.isAlwaysRunFixup();
    }

    public Result getAction() {
        return action;
    }

    public List<String> getRawValues() {
        return rawValues;
    }

    public Result getRule() {
        return rule;
    }

    public Result getBrokenRule() {
        return brokenRule;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced() {
        forced = true;
    }
}
