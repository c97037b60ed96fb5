/*
 * Contract for a step that takes a source and a target path, then runs via continueExecution and
 * reports errors per instance.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.nio.file.Path;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Continuable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Reportable;

public interface Replaceable extends Continuable, Reportable {

	/**
	 * Set both paths before continueExecution, which reads them.
	 */
	public void setSource(Path path);

	public void setTarget(Path path);
}
