/*
 * Finds non-default database parameters that are marked renamed, have no new values, and whose old
 * name still appears in the during-upgrade or after-upgrade pfile. checkCode only reports them.
 * fixUpCode applies the same three filters and renames the entry in both pfile scopes. It first
 * sends commit_write through renameCommitWrite so that its combined value can be split into two
 * parameters. Both methods look each key up again in the engine's parameter map while they
 * iterate.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "bymotta",
        fixable = true,
        lastModified = "01/07/19"
)
public class parameter_rename extends Check {
    public parameter_rename(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = false;
        this.fixable = true;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V122;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.ERROR;
        this.serialFixUp = true;
    }

    /**
     * Each surviving parameter becomes an "old#new" row. An empty list passes; otherwise the
     * result is the source version, the target version and the rows serialized under the
     * Parameter#Name header, all joined by '#'.
     */
    public Action checkCode(String oh, String conName) throws Exception {
        List<String> renamedParams = new ArrayList();
        Iterator iterator = engine.getAllParameters().keySet().iterator();

        while(true) {
            Parameter param;
            // The nested do-while loops skip any parameter that is default, not renamed, or has
            // new values, so only one that passes all three tests reaches the pfile lookups below.
            do {
                do {
                    do {
                        if (!iterator.hasNext()) {
                            if (renamedParams.size() == 0) {
                                return Action.newJavaResult("SUCCESS");
                            }

                            String result = engine.val("DB_VERSION_3_DOTS") + "#" + engine.val("C_ORACLE_HIGH_VERSION_3_DOTS") + "#" + engine.serializeTable(renamedParams, "#", "Parameter#Name");
                            return Action.newJavaResult(result);
                        }

                        String paramName = (String)iterator.next();
                        param = engine.getAllParameters().get(paramName);
                    } while(param.isDefault());
                } while(!param.isRenamed());
            } while(param.hasNewValues());

            boolean isOldParamNameIncludedInPfile = false;
            // A match in either pfile scope is enough to report the parameter, and a renamed
            // parameter absent from both pfiles is never reported.
            if (engine.getParamFromPFile(param.getName(), PFileScope.DURING_UPGRADE) != null) {
                isOldParamNameIncludedInPfile = true;
            }

            if (engine.getParamFromPFile(param.getName(), PFileScope.AFTER_UPGRADE) != null) {
                isOldParamNameIncludedInPfile = true;
            }

            if (isOldParamNameIncludedInPfile) {
                renamedParams.add(param.getName() + "#" + param.getRenamedToName());
            }
        }
    }

    /**
     * With run false nothing is changed and only the fix action is returned.
     */
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        if (run) {
            Iterator iterator = engine.getAllParameters().keySet().iterator();

            while(true) {
                Parameter param;
                // The labelled loop advances the shared iterator until it finds a parameter
                // needing a plain rename. Breaking out runs the two pfile updates, and the outer
                // loop then resumes the same iterator, so each parameter is visited once.
                // Exhausting the iterator returns the fix action.
                scan:
                while(true) {
                    while(iterator.hasNext()) {
                        String paramName = (String)iterator.next();
                        param = engine.getAllParameters().get(paramName);
                        if (!param.isDefault() && param.isRenamed() && !param.hasNewValues()) {
                            if (!param.getName().equalsIgnoreCase("commit_write")) {
                                break scan;
                            }

                            // commit_write is handled here only when its value can be split. If
                            // renameCommitWrite finds no match, the break falls through to the
                            // plain name rename below.
                            Boolean found = this.renameCommitWrite(param);
                            if (!found) {
                                break scan;
                            }
                        }
                    }

                    return Action.newJavaFix();
                }

                engine.updateParamNameInPFile(param.getName(), param.getRenamedToName(), PFileScope.DURING_UPGRADE);
                engine.updateParamNameInPFile(param.getName(), param.getRenamedToName(), PFileScope.AFTER_UPGRADE);
            }
        } else {
            return Action.newJavaFix();
        }
    }

    /**
     * Quotes are stripped and the pattern is searched anywhere in the value, case-sensitively. For
     * example, 'BATCH,NOWAIT' makes commit_logging=BATCH replace commit_write in both pfiles and
     * adds commit_wait=NOWAIT to both. Lowercase values or a lone keyword return false.
     */
    private boolean renameCommitWrite(Parameter param) throws Exception {
        Pattern commitWritePattern = Pattern.compile("(IMMEDIATE|BATCH)\\s*,\\s*(WAIT|NOWAIT)");
        Matcher m = commitWritePattern.matcher(param.getValue().replace("'", ""));
        if (m.find()) {
            engine.updateParamNameAndValueInPFile(param.getName(), "commit_logging", m.group(1), PFileScope.DURING_UPGRADE);
            engine.updateParamNameAndValueInPFile(param.getName(), "commit_logging", m.group(1), PFileScope.AFTER_UPGRADE);
            engine.fixUpPfile("commit_wait", m.group(2), PFileOperation.ADD, PFileScope.DURING_UPGRADE);
            engine.fixUpPfile("commit_wait", m.group(2), PFileOperation.ADD, PFileScope.AFTER_UPGRADE);
            return true;
        } else {
            return false;
        }
    }
}
