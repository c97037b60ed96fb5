/*
 * Contract for file editors that take the file path before they run and then report exceptions.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.update;

import java.nio.file.Path;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Continuable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Reportable;

public interface Updatable extends Continuable, Reportable {
  void setFileToUpdate(Path fileToUpdate);
}
