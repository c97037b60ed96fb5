/*
 * An Updatable that also takes a reference path, which the oratab editors pass into their undo
 * records.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable;

import java.nio.file.Path;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.Updatable;

public interface Editable extends Updatable {

    void setReferencePath(Path value);

}
