/*
 * Immutable pair of an owner name and its inv_obj_cnt value, both set once by the package-private
 * constructor.
 */
package oracle.upgrade.commons.dbinspector.tools;

public class inv_objs_by_owner_t {
    public final String owner;
    public final long inv_obj_cnt;

    inv_objs_by_owner_t(String owner, long inv_obj_cnt) {
        this.owner = owner;
        this.inv_obj_cnt = inv_obj_cnt;
    }
}
