package oracle.upgrade.commons.pojos;

/**
 If Fix-up is enabled for the Check, when the check is run, this class is used to get the actionID generated
 for the preview-run or the Fix-Up code used.

 It can store action for PLSQL executions or the result of finding the actionID for Java Execution
 */
public class Action {
    public enum Type {PLSQL, JAVA};
    private Type type=null;
    private String code = null;

    public static Action newPlSqlAction(String code) {
        return new Action(code, Type.PLSQL);
    }

    public static Action newJavaResult(String result) {
        return new Action(result, Type.JAVA);
    }

    public static Action newJavaFix() {
        return new Action(null, Type.JAVA);
    }

    private Action(String code, Type type) {
        this.code = code;
        this.type = type;
    }

    private Action(){}

    public String getCode() {
        return code;
    }

    public Type getType() {
        return type;
    }
}
