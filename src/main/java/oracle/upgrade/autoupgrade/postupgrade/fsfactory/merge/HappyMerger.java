/*
 * A Mergeable that does nothing: every setter ignores its path, continueExecution always returns
 * true, and exceptions() returns a new empty map on each call.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class HappyMerger implements Mergeable {

    @Override
    public boolean continueExecution() {
        return true;
    }

    @Override
    public void setSource(Path path) {
    }

    @Override
    public void setTarget(Path path) {
    }

    @Override
    public void setReferencePath(Path path) {
    }

    @Override
    public Map<String, Exception> exceptions() {
        return new HashMap<>();
    }
}
