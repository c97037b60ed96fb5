/*
 * Contract for a step that copies files into a temporary location, where they can be edited before
 * the original target is changed.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import java.nio.file.Path;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Continuable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Reportable;

public interface Terraformable extends Continuable, Reportable {

	public void setSourcePath(Path path);
	
	public void setTargetPath(Path path);
	
	public Path getSafeSourcePath();

	/**
	 * LocalTerraformer returns the original target here, not a temporary copy.
	 */
	public Path getSafeTargetPath();

	public Path getOriginalTargetPath();
}
