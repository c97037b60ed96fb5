/*
 * Declares an empty class with no fields or methods.
 */
package oracle.upgrade.commons.pojos;

public class DispatcherStatusPojo {
}
