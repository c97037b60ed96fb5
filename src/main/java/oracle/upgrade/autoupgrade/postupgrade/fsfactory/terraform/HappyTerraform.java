/*
 * Terraformable that copies nothing and always reports success.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/* Terraformer that does nothing and always succeeds. */
public class HappyTerraform implements Terraformable {

	@Override
	public boolean continueExecution() {
		return true;
	}

	@Override
	public void setSourcePath(Path path) {
		// do nothing
	}

	@Override
	public void setTargetPath(Path path) {
		// do nothing
	}

	/**
	 * Returns null, as the other two path getters do, so callers must not rely on these paths.
	 */
	@Override
	public Path getSafeSourcePath() {
		return null;
	}

	@Override
	public Path getSafeTargetPath() {
		return null;
	}
	
	@Override
	public Path getOriginalTargetPath() {
		return null;
	}

	@Override
	public Map<String, Exception> exceptions() {
		// A new empty map on each call, so no error is ever reported.
		return new HashMap<>();
	}
}
