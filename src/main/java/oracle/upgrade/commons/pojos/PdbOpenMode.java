/*
 * Maps the open-mode text reported for a pluggable database to constants, each holding the exact
 * column string it matches, such as READ WRITE with a space.
 */
package oracle.upgrade.commons.pojos;

public enum PdbOpenMode {
    MOUNTED("MOUNTED"),
    READ_WRITE("READ WRITE"),
    READ_ONLY("READ ONLY"),
    MIGRATE("MIGRATE");

    private final String columnVal;

    PdbOpenMode(String columnVal) {
        this.columnVal = columnVal;
    }

    public String getColumnVal() {
        return this.columnVal;
    }

    public boolean isReadOnly() {
        return this == READ_ONLY;
    }

    /**
     * Compares case-sensitively against the column strings. Null and any unrecognised text both
     * fall back to MOUNTED.
     */
    public static PdbOpenMode getOpenMode(String openMode) {
        if (openMode == null || openMode.equals(MOUNTED.columnVal)) {
            return MOUNTED;
        }
        if (openMode.equals(READ_WRITE.columnVal)) {
            return READ_WRITE;
        }
        else if (openMode.equals(READ_ONLY.columnVal)) {
            return READ_ONLY;
        }
        else if (openMode.equals(MIGRATE.columnVal)) {
            return MIGRATE;
        }
        return MOUNTED;
    }
}
