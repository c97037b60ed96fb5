package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/* Replacer that does nothing and always succeeds. */
public class HappyReplacer implements Replaceable {

	@Override
	public boolean continueExecution() {
		return true;
	}

	@Override
	public void setSource(Path source) {
		// do nothing
	}

	@Override
	public void setTarget(Path target) {
		// do nothing
	}

	@Override
	public Map<String, Exception> exceptions() {
		return new HashMap<>();
	}
}
