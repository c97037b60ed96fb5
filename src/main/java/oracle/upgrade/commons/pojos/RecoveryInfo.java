/*
 * Carries recovery-area figures: a name, the limit, used, reclaimable and available sizes, a file
 * count, several minimum and additional sizes, and two flags, one for archive logs in the area and
 * one for whether the area is set. The fourteen-argument constructor fixes every value, and
 * getters are the only access. Nothing is computed or checked here.
 */
package oracle.upgrade.commons.pojos;

public class RecoveryInfo {
    private String name;
    private long limit;
    private long used;
    private long dSize;
    private long reclaimable;
    private int files;
    private long avail;

    /**
     * This second group holds minimum and additional size figures, kept apart from the current
     * usage values above. They are supplied by the caller, not derived from those values.
     */
    private long minArchiveGen;
    private long minFlashbackGen;
    private long minFraSize;
    private long minFreespaceReqd;
    private long additionalSize;
    private boolean is_archivelog_in_fra;
    private boolean db_fra_set;


    /**
     * Parameters are stored by position. Most of them are longs, so two swapped arguments still
     * compile. files is the only int and the last two are booleans.
     */
    public RecoveryInfo(String name, long limit, long used, long dSize, long reclaimable, int files, long avail,
                        long minArchiveGen, long minFlashbackGen, long minFraSize, long minFreespaceReqd, long additionalSize,
                        boolean is_archivelog_in_fra, boolean db_fra_set) {
        this.name = name;
        this.limit = limit;
        this.used = used;
        this.dSize = dSize;
        this.reclaimable = reclaimable;
        this.files = files;
        this.avail = avail;

        this.minArchiveGen = minArchiveGen;
        this.minFlashbackGen = minFlashbackGen;
        this.minFraSize = minFraSize;
        this.minFreespaceReqd = minFreespaceReqd;
        this.additionalSize = additionalSize;
        this.is_archivelog_in_fra = is_archivelog_in_fra;
        this.db_fra_set = db_fra_set;
    }

    public String getName() {
        return name;
    }

    public long getLimit() {
        return limit;
    }

    public long getUsed() {
        return used;
    }

    public long getDSize() {
        return dSize;
    }

    public long getReclaimable() {
        return reclaimable;
    }

    public int getFiles() {
        return files;
    }

    public long getAvail() {
        return avail;
    }

    public long getMinArchiveGen() {
        return minArchiveGen;
    }

    public long getMinFlashbackGen() {
        return minFlashbackGen;
    }

    public long getMinFraSize() {
        return minFraSize;
    }

    public long getMinFreespaceReqd() {
        return minFreespaceReqd;
    }

    public long getAdditionalSize() {
        return additionalSize;
    }

    public boolean get_is_archivelog_in_fra(){
        return is_archivelog_in_fra;
    }

    public boolean get_db_fra_set(){
        return db_fra_set;
    }
}
