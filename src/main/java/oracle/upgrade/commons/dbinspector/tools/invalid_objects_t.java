/*
 * Immutable holder of two counts and two per-owner lists of inv_objs_by_owner_t. The
 * package-private constructor stores the given lists by reference, so the caller and this object
 * share them.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.List;

public class invalid_objects_t {
    public final long inv_ora_obj_cnt;
    public final long inv_usr_obj_cnt;
    public final List<inv_objs_by_owner_t> inv_ora_objs_by_owners;
    public final List<inv_objs_by_owner_t> inv_usr_objs_by_owners;

    invalid_objects_t(long inv_ora_obj_cnt, long inv_usr_obj_cnt,
                      List<inv_objs_by_owner_t> inv_ora_objs_by_owners, List<inv_objs_by_owner_t> inv_usr_objs_by_owners) {
        this.inv_ora_obj_cnt = inv_ora_obj_cnt;
        this.inv_usr_obj_cnt = inv_usr_obj_cnt;
        this.inv_ora_objs_by_owners = inv_ora_objs_by_owners;
        this.inv_usr_objs_by_owners = inv_usr_objs_by_owners;
    }
}
