/*
 * Contract for file checks that can stop execution, report exceptions and expose the source and
 * target paths they concern.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.nio.file.Path;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Continuable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Reportable;

public interface FsVerifiable extends Continuable, Reportable {
  Path getSourcePath();

  Path getTargetPath();
}
