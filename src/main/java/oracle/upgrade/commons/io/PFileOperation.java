/*
 * Lists the operation kinds ADD, UPDATE, DELETE, UPDATE_OR_ADD and UPDATE_IF_GREATER.
 */
package oracle.upgrade.commons.io;

public enum PFileOperation {
    ADD,
    UPDATE,
    DELETE,
    UPDATE_OR_ADD,
    UPDATE_IF_GREATER
}
