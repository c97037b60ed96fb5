package oracle.upgrade.autoupgrade.utils.rollback.pojos;

/**
 * tag for removable elements.
 */
public interface Removable extends Undoable { }
