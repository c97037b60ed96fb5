/*
 * Holds one tablespace's space figures, fixed at construction: current use, allocation, autoextend
 * headroom, available space, the space required for upgrade and the amount to increase. It also
 * keeps the tablespace's data files and its kind flags. From the file list it answers two
 * questions: which file name to report, preferring one with autoextend on, and whether any file
 * can autoextend. toString prints every field, including each file through its own toString.
 */
package oracle.upgrade.commons.pojos;

import java.util.List;
import java.util.Optional;

public class Tablespace {
    private final String name;
    private final long inUse;
    private final long allocatedToTbs;
    private final long autoExtendAvail;
    private final long available;
    private final long reqForUpgrade;
    private final long toIncrease;
    private final long minReqForUpgrade;
    private final long addAllocForUpgrade;
    private final List<TablespaceFile> tsFiles;
    private final boolean isTempTbs;
    private final boolean isLocallyManaged;
    private final String contents;
    private final boolean isUndoTbs;


    /**
     * The argument order puts isUndoTbs before isLocallyManaged, unlike the field declarations.
     * tsFiles must not be null, since both file queries stream over it.
     */
    public Tablespace(String name, long inUse, long allocatedToTbs, long autoExtendAvail, long available,
                      long reqForUpgrade, long toIncrease, long minReqForUpgrade, long addAllocForUpgrade,
                      List<TablespaceFile> tsFiles, boolean isTempTbs, boolean isUndoTbs, boolean isLocallyManaged, String contents) {
        this.name = name;
        this.inUse = inUse;
        this.allocatedToTbs = allocatedToTbs;
        this.autoExtendAvail = autoExtendAvail;
        this.available = available;
        this.reqForUpgrade = reqForUpgrade;
        this.toIncrease = toIncrease;
        this.minReqForUpgrade = minReqForUpgrade;
        this.addAllocForUpgrade = addAllocForUpgrade;
        this.tsFiles = tsFiles;
        this.isTempTbs = isTempTbs;
        this.isUndoTbs = isUndoTbs;
        this.isLocallyManaged = isLocallyManaged;
        this.contents = contents;
    }

    public String getName() {
        return name;
    }

    public long getInUse() {
        return inUse;
    }

    public long getAllocatedToTbs() {
        return allocatedToTbs;
    }

    public long getAutoExtendAvail() {
        return autoExtendAvail;
    }

    public long getAvailable() {
        return available;
    }

    public long getReqForUpgrade() {
        return reqForUpgrade;
    }

    public long getToIncrease() {
        return toIncrease;
    }

    public long getMinReqForUpgrade() {
        return minReqForUpgrade;
    }

    public long getAddAllocForUpgrade() {
        return addAllocForUpgrade;
    }

    public String getFileNameInTbs() {
        // The comparator ranks autoextend files before the others and treats files of the same
        // kind as equal. For a sequential stream the earliest of tied files wins. Example: files A
        // off, B on, C on give B, because A loses to B and B ties with C.
        Optional<TablespaceFile> tsFile = this.tsFiles.stream().min((o1, o2) -> {
            if (o1.isAutoExtend() == o2.isAutoExtend()) {
                return 0;
            } else if (o1.isAutoExtend()) {
                return -1;
            } else {
                return 1;
            }
        });
        // An empty file list yields null rather than an exception.
        return tsFile.map(TablespaceFile::getName).orElse(null);
    }

    public boolean isaFileHasAutoExtendOn() {
        // True as soon as one file has autoextend on, and false for an empty list.
        return this.tsFiles.stream().anyMatch(TablespaceFile::isAutoExtend);
    }

    public boolean isUndoTbs() {
        return isUndoTbs;
    }

    public boolean isTempTbs() {
        return isTempTbs;
    }

    public boolean isLocallyManaged() {
        return isLocallyManaged;
    }

    public String getContents() {
        return contents;
    }

    @Override
    public String toString() {
        return "Tablespace{" +
                "name='" + name + '\'' +
                ", inUse=" + inUse +
                ", allocatedToTbs=" + allocatedToTbs +
                ", autoExtendAvail=" + autoExtendAvail +
                ", available=" + available +
                ", reqForUpgrade=" + reqForUpgrade +
                ", toIncrease=" + toIncrease +
                ", minReqForUpgrade=" + minReqForUpgrade +
                ", addAllocForUpgrade=" + addAllocForUpgrade +
                ", tsFiles=" + tsFiles +
                ", isTempTbs=" + isTempTbs +
                ", isLocallyManaged=" + isLocallyManaged +
                ", contents='" + contents + '\'' +
                ", isUndoTbs=" + isUndoTbs +
                '}';
    }
}
