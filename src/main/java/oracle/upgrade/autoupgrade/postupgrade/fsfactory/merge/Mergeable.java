/*
 * Contract for merging one file into another: callers set the source, target and reference paths,
 * then call continueExecution and read exceptions().
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge;

import java.nio.file.Path;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Continuable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Reportable;

public interface Mergeable extends Continuable, Reportable {
    void setSource(Path path);
    void setTarget(Path path);
    void setReferencePath(Path path);
}
